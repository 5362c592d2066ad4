/*
 * Tests the home screen and the drawer's news and points of sale against the seed data. home()
 * turns the event pager into one list per tab, the tab's title followed by its event titles, so a
 * whole screen compares against SEED in one assertion. The home events are cached in the
 * jsonstrong preference, and the offline test fills that cache itself to start from it. The points
 * test registers a maps activity with Robolectric's package manager to drive both outcomes of the
 * map icon.
 */
package com.valdavio.ticketshow.ticketshow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterPuntos;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /**
     * Uses the application's ConnectivityManager instead of the activity's, so it can run before
     * startApp has created an activity.
     */
    private void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void select(int id) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Each home tab's title followed by the event names its page shows. */
    private List<List<String>> home() {
        ViewPager pager = (ViewPager) view(R.id.pager);
        List<List<String>> tabs = new ArrayList<>();
        // Counts tabs by the adapter rather than the pager's children, and reads each page through
        // the fragment the adapter returns.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            List<String> tab = new ArrayList<>();
            tab.add(pager.getAdapter().getPageTitle(i).toString());
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
            for (View row : rows((RecyclerView) page.findViewById(R.id.recycler_view))) {
                tab.add(((TextView) row.findViewById(R.id.textTitle)).getText().toString());
            }
            tabs.add(tab);
        }
        return tabs;
    }

    /**
     * Expected tabs from the seed data: each tab is named by event type and lists its events in
     * order.
     */
    private static final List<List<String>> SEED = Arrays.asList(
            Arrays.asList("Conciertos", "Rock en el Parque"),
            Arrays.asList("Teatro", "La Casa de Bernarda Alba", "El Principito"));

    @Test
    public void homeShowsTheEventsByTypeCachesThemAndOpensOne() {
        startApp();
        assertEquals(activity.getString(R.string.fragment_eventos_title), title());
        assertEquals(SEED, home());
        // The loaded events are saved under jsonstrong, and the offline test reads this cache
        // back.
        assertTrue(prefs().getString("jsonstrong", "").contains("El Principito"));

        ViewPager pager = (ViewPager) view(R.id.pager);
        // The second Teatro card is El Principito, which opens with its ID 3 as the EXTRA1
        // argument.
        click(rows((RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView()
                .findViewById(R.id.recycler_view)).get(1));
        assertTrue(current() instanceof FragmentSingleEvento);
        assertEquals("3", current().getArguments().getString("EXTRA1"));
    }

    @Test
    public void searchNarrowsEveryTabIgnoringCaseAndClearingRestores() {
        startApp();
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        // The query prin matches El Principito regardless of case. Conciertos keeps its tab with
        // no events, and an empty query brings back every event.
        search.setQuery("prin", false);
        assertEquals(Arrays.asList(Arrays.asList("Conciertos"), Arrays.asList("Teatro", "El Principito")), home());
        search.setQuery("", false);
        assertEquals(SEED, home());
    }

    @Test
    public void offlineHomeShowsTheCachedEventsOrSaysNoConnection() {
        // With no network and no cache, the first start shows a toast. With one cached event, the
        // second start shows it in a tab named by its TipoEvento and shows no toast.
        offline();
        startApp();
        assertEquals(activity.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());

        prefs().edit().putString("jsonstrong", "{\"Eventos\":[{\"ID\":\"9\",\"Nombre\":\"Guardado\",\"Ciudad\":\"Loja\","
                + "\"Fecha\":\"2099-01-01\",\"TipoEvento\":\"Danza\",\"UrlFotoMediana\":\"\"}]}").commit();
        // Reset so that the null check sees only toasts from the second start.
        ShadowToast.reset();
        startApp();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Arrays.asList("Danza", "Guardado")), home());
    }

    @Test
    public void newsOpenAnItemAndBackReturnsToTheList() {
        startApp();
        select(R.id.nav_noticias);
        assertEquals(activity.getString(R.string.fragment_noticias_title), title());
        assertFalse(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
        List<View> noticias = rows((RecyclerView) view(R.id.recycler_view));
        assertEquals(2, noticias.size());
        assertEquals("Preventa Rock en el Parque", ((TextView) noticias.get(1).findViewById(R.id.textTitle)).getText().toString());

        // Opening a news item titles the screen with it and loads its HTML body, markup kept, into
        // the WebView.
        click(noticias.get(1));
        assertTrue(current() instanceof FragmentSingleNoticia);
        assertEquals("Preventa Rock en el Parque", title());
        assertTrue(shadowOf((WebView) view(R.id.webDescipcion)).getLastLoadDataWithBaseURL().data.contains("<i>10%</i>"));
        assertNotNull(view(R.id.imageSuperior));

        // Back returns to the list with its title and both items.
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof FragmentNoticias);
        assertEquals(activity.getString(R.string.fragment_noticias_title), title());
        assertEquals(2, rows((RecyclerView) view(R.id.recycler_view)).size());
    }

    @Test
    public void pointsShowPerCityAndTheMapIconOpensMapsOrWarns() {
        startApp();
        select(R.id.nav_puntos);
        assertEquals(activity.getString(R.string.fragment_puntos_title), title());
        ViewPager pager = (ViewPager) view(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Quito", pager.getAdapter().getPageTitle(0));
        assertEquals("Guayaquil", pager.getAdapter().getPageTitle(1));
        List<View> quito = rows((RecyclerView) pager.getChildAt(0));
        assertEquals(Arrays.asList("Punto Quicentro", "Quicentro Shopping, planta baja, local 12", "Lunes a Domingo 10:00 - 20:00"),
                texts(quito.get(0)));
        assertEquals("Punto Centro Histórico", texts(quito.get(1)).get(0));
        // Centro Histórico's row shows its map icon hidden.
        assertEquals(View.GONE, quito.get(1).findViewById(R.id.imageMapa).getVisibility());
        // the hidden icon's row, recycled for a point with coordinates, shows the icon again
        RecyclerView quitoList = (RecyclerView) pager.getChildAt(0);
        ((AdapterPuntos) quitoList.getAdapter()).onBindViewHolder((AdapterPuntos.ViewHolder) quitoList.getChildViewHolder(quito.get(1)), 0);
        assertEquals(View.VISIBLE, quito.get(1).findViewById(R.id.imageMapa).getVisibility());
        assertEquals("Punto Mall del Sol", texts(rows((RecyclerView) pager.getChildAt(1)).get(0)).get(0));

        View mapa = quito.get(0).findViewById(R.id.imageMapa);
        // With nothing to handle the geo intent, the click starts no activity and shows the
        // no-maps snackbar.
        click(mapa);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.fragment_puntos_alert_nomapa),
                ((TextView) view(android.support.design.R.id.snackbar_text)).getText().toString());

        // A maps activity is registered for the intent the click builds: a geo URI with
        // Quicentro's coordinates and the maps package. The second click therefore starts it.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-0.176200,-78.479500")).setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(geo, maps);
        click(mapa);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:-0.176200,-78.479500", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }

    @Test
    public void newsAndPointsOfflineSayNoConnection() {
        startApp();
        // The network is dropped after startApp, so only the news and points loads fail.
        offline();
        select(R.id.nav_noticias);
        assertEquals(activity.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows((RecyclerView) view(R.id.recycler_view)).size());
        // Reset so that the points assertion sees the points screen's own toast, not the one from
        // news.
        ShadowToast.reset();
        select(R.id.nav_puntos);
        assertEquals(activity.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
        // With no city tabs, the pager has no pages.
        assertEquals(0, ((ViewPager) view(R.id.pager)).getChildCount());
    }
}
