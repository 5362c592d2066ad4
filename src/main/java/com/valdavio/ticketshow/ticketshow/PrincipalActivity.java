/*
 * Hosts one content container, frame_container, and swaps fragments into it from the navigation
 * drawer. It also passes events from list adapters, the back button and the toolbar search on to
 * whichever fragment is showing at the time. Login state is the "jsonUsuario" entry of the
 * "MisPreferencias" preferences: an empty string means there is no session. That state decides
 * between the login and profile fragments and whether the logout action is shown.
 * onCreateOptionsMenu reads navigationView, so onCreate must have set it first. Logging out, and
 * backing out of an unlisted fragment, restart the activity with its own intent, which rebuilds
 * the menu and loads the home fragment again.
 */
package com.valdavio.ticketshow.ticketshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PrincipalActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {

    /**
     * Kept from the options menu so that showSearch can toggle it later; it stays null until
     * onCreateOptionsMenu has run.
     */
    MenuItem searchItem;
    /**
     * Set in onCreate; onCreateOptionsMenu reads it to retitle a drawer entry when there is no
     * session.
     */
    NavigationView navigationView;

    public boolean onCreateOptionsMenu(Menu menu) {     //se crea el menu y se setea el search con sus configs

        getMenuInflater().inflate(R.menu.menu_principal, menu);
        searchItem                  =   menu.findItem(R.id.action_search);

        // The search field is the action view of the search item; its text events come back to
        // this activity through the OnQueryTextListener methods below.
        SearchView searchView       =   (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);

        SharedPreferences mPreferences  =   getSharedPreferences("MisPreferencias",
                Context.MODE_PRIVATE);
        // The empty default makes a missing key and a cleared session look the same, so both count
        // as logged out.
        String userJson                 =   mPreferences.getString("jsonUsuario","");

        if(userJson.equals("")){

            MenuItem siteMenuItem       =   menu.findItem(R.id.cerrar_sesion);      //si no hay sesion se oculta el item cerrar sesion
            siteMenuItem.setVisible(false);

            Menu mnu                    =   navigationView.getMenu();              //menu Ingresar
            // The entry is picked by position, not by id, so reordering the drawer menu changes
            // which entry gets the login title.
            MenuItem mi                 =   mnu.getItem(1);
            mi.setTitle(getString(R.string.fragment_login_title));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar             =   (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).build();
        // Initialises the ImageLoader singleton before any fragment is shown, because the
        // fragments and adapters call displayImage on it and the library must be initialised
        // before it can display images.
        ImageLoader.getInstance().init(config);

        DrawerLayout drawer         =   (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =   new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);                   //actionbar con btn para open drawer y con toogle del navView
        // Brings the toolbar's drawer indicator into line with the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView              =   (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().getItem(0).setChecked(true);               //item home destacado
        // Calling the selection handler directly loads the home fragment at startup; marking the
        // item checked does not load anything by itself.
        onNavigationItemSelected(navigationView.getMenu().getItem(0));

    }

    @Override   //onOptionsItemSelected
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.cerrar_sesion) {

            SharedPreferences mPreferences              =   getSharedPreferences("MisPreferencias",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor            =   mPreferences.edit();
                                                                    //cerrar sesion borrando el json usuario
            mEditor.putString("jsonUsuario", "");
            mEditor.commit();

            Toast.makeText(getApplicationContext(), "La sesion ha sido cerrada exitosamente", Toast.LENGTH_SHORT).show();

            Intent mIntent = getIntent();
            finish();
            // Finishing and then relaunching the same intent rebuilds the activity, so the menu
            // loses the logout item and the container shows home again.
            startActivity(mIntent);
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override   //onNavigationItemSelected
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id                      =   item.getItemId();

        // Drawer ids map to displayView options 0 to 3; an id outside these four loads nothing but
        // still closes the drawer.
        if (id == R.id.nav_home) {
                displayView(0);
        } else if (id == R.id.nav_sesion) {
                displayView(1);
        } else if (id == R.id.nav_puntos) {
                displayView(2);
        } else if (id == R.id.nav_noticias) {
                displayView(3);
        }

        DrawerLayout drawer     =   (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void displayView(int opcion) {   //cada vez que cambia la view del contenedor se crea el fragment correspondiente

        Fragment fragment       = null;
        SharedPreferences mPreferences              =   getSharedPreferences("MisPreferencias",
                Context.MODE_PRIVATE);
        // Read on every call, so a login or logout made since the last call picks the right
        // fragment.
        String userJson                             =   mPreferences.getString("jsonUsuario","");

        switch (opcion) {
            case 0:
                fragment        =   new FragmentEventosTabs();
                // Forces onCreateOptionsMenu to run again, so the logout item and the drawer title
                // follow the current session each time home is shown.
                invalidateOptionsMenu();
                break;
            case 1:
                // For example, jsonUsuario "" gives FragmentLogin, and any non-empty string gives
                // FragmentPerfil.
                if(userJson.equals("")) {
                    fragment    =   new FragmentLogin();
                }else{
                    fragment    =   new FragmentPerfil();
                }
                break;
            case 2:
                fragment        =   new FragmentPuntosTabs();
                break;
            case 3:
                fragment        =   new FragmentNoticias();
                break;
            default:
                break;
        }

        // The fragment is null only for an option outside 0 to 3, in which case nothing is
        // replaced and only an error is logged.
        if (fragment != null) {
            FragmentManager fragmentManager                 =   getSupportFragmentManager();
            // No back stack entry is added, so the system back key never pops fragments;
            // onBackPressed below routes each fragment's back action itself.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    @Override       //searchview
    public boolean onQueryTextChange(String newText) {
        Fragment fragment   =   getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Search text is passed on only while the home tabs fragment is showing; typing anywhere
        // else has no effect.
        if (fragment instanceof FragmentEventosTabs) {
            FragmentEventosTabs fragmentEventosTabs =   (FragmentEventosTabs)fragment;
            fragmentEventosTabs.updateWithSearch(newText);
        }
        return false;
    }

    @Override       //searchview
    public boolean onQueryTextSubmit(String arg0) {
        // Submitting is not handled here; returning false leaves the SearchView's default handling
        // in place.
        return false;
    }

    public void activateEventoProcess(String id, String status){           //metodo que procesa un p (plus) o un m(minus)
        //busco el fragment cargado actualmente dentro del contenedor, y si este corresponde al fragment_single_evento
        //se procede utilizando el metodo del fragment_single_evento
        Fragment fragment  =   getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The id is the hidden raw text of a locality row from AdapterFunciones, and status is "p"
        // or "m"; the call is dropped if another fragment is showing.
        if (fragment instanceof FragmentSingleEvento) {
            FragmentSingleEvento fragmentSingleEvento =   (FragmentSingleEvento)fragment;
            fragmentSingleEvento.processLocalidad(id, status);
        }
    }

    public void activateDeleteProcess(String id){           //metodo que elimina un ticket de la compra

        // The id is the full JSON text of a ticket row, as placed in the row's hidden field by
        // AdapterCompraDetalle; either fragment type may receive it, and any other type ignores
        // it.
        Fragment fragment           =   getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof FragmentSingleEvento) {
            FragmentSingleEvento fragmentSingleEvento   =   (FragmentSingleEvento)fragment;
            fragmentSingleEvento.deleteTicket(id);
        } else if (fragment instanceof FragmentSingleCompraDetalle) {
            FragmentSingleCompraDetalle fragmentDetalle =   (FragmentSingleCompraDetalle) fragment;
            fragmentDetalle.deleteTicket(id);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer =   (DrawerLayout)findViewById(R.id.drawer_layout);
        // While the drawer is open, the first back press only closes it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else{
            Fragment fragment  = getSupportFragmentManager().findFragmentById(R.id.frame_container);

            // On the home screen a confirmation dialog appears; because it is not cancelable, only
            // its two buttons dismiss it.
            if (fragment instanceof FragmentEventos || fragment instanceof FragmentEventosTabs) {       //si se encuentra en el home, se confirma con dialog salir de la app

                AlertDialog.Builder builder =   new AlertDialog.Builder(this);
                builder.setMessage(R.string.salir)
                        .setCancelable(false)
                        .setPositiveButton(R.string.afirmacion, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming ends the whole app process at once instead of just
                                // finishing this activity.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .setNegativeButton(R.string.negacion, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert           =   builder.create();
                alert.show();

            } else if (fragment instanceof FragmentSingleNoticia) {
                FragmentSingleNoticia fragmentSingleNoticia   =   (FragmentSingleNoticia)fragment;
                fragmentSingleNoticia.backPressed();
            } else if (fragment instanceof FragmentBarcode) {
                FragmentBarcode fragmentBarcode   =   (FragmentBarcode)fragment;
                fragmentBarcode.backPressed();
            } else if (fragment instanceof FragmentSingleCompraDatos) {
                FragmentSingleCompraDatos fragmentDatos   =   (FragmentSingleCompraDatos)fragment;
                fragmentDatos.backPressed();
            } else if (fragment instanceof FragmentSingleCompraDetalle) {
                FragmentSingleCompraDetalle fragmentDetalle   =   (FragmentSingleCompraDetalle)fragment;
                fragmentDetalle.backPressed();
            } else if (fragment instanceof FragmentHistorialTabs) {
                FragmentHistorialTabs fragmentHistorial   =   (FragmentHistorialTabs)fragment;
                fragmentHistorial.backPressed();
            } else if (fragment instanceof FragmentHistorialChild) {
                FragmentHistorialChild fragmentHistorialChild   =   (FragmentHistorialChild)fragment;
                fragmentHistorialChild.backPressed();
            } else if (fragment instanceof FragmentCambiarClave) {
                FragmentCambiarClave fragmentCambiarClave   =   (FragmentCambiarClave)fragment;
                fragmentCambiarClave.backPressed();
            } else if (fragment instanceof FragmentActualizar) {
                FragmentActualizar fragmentActualizar   =   (FragmentActualizar)fragment;
                fragmentActualizar.backPressed();
            } else if (fragment instanceof FragmentRecuperarClave) {
                FragmentRecuperarClave fragmentRecuperarClave   =   (FragmentRecuperarClave)fragment;
                fragmentRecuperarClave.backPressed();
            } else {
                // Any other fragment restarts the activity, and onCreate then selects the first
                // drawer item, which brings the user back home.
                Intent mIntent = getIntent();           //se reinicia el activity
                finish();
                startActivity(mIntent);
            }
        }
    }

    public void showSearch(boolean showSearch){          //oculta btn de busqueda del toolbar

        // The null check means calls made before the menu exists are ignored instead of throwing.
        if(searchItem != null){
            searchItem.setVisible(showSearch);
        }
    }
}
