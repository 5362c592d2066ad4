/*
 * Fills the profile card from the session JSON in prefs "jsonUsuario" and routes four buttons
 * through one listener to the account screens. The listener picks the next fragment by the clicked
 * view's id and replaces this screen in frame_container.
 */
package com.valdavio.ticketshow.ticketshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Shows the session user (prefs "jsonUsuario") and opens the screens that change the account or
 * show its purchases.
 */
public class FragmentPerfil extends Fragment
  {
  private View rootView;
  /**
   * Read once in onCreateView and used later by the click listener for the ID.
   */
  private JSONObject jsonUsuario;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
    rootView = inflater.inflate(R.layout.fragment_perfil, container, false);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.nav_sesion));
    ((PrincipalActivity) getActivity()).showSearch(false);

    try
      {
      // With no session stored or a field missing, the catch leaves the remaining text views as
      // laid out.
      jsonUsuario = new JSONObject(getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE).getString("jsonUsuario",""));

      ((TextView) rootView.findViewById(R.id.textNombre)).setText(jsonUsuario.getString("Nombres")+" "+jsonUsuario.getString("Apellidos"));
      ((TextView) rootView.findViewById(R.id.textDatos)).setText(getString(R.string.cedula)+": "+jsonUsuario.getString("Cedula")
          +"\n"+getString(R.string.correo)+": "+jsonUsuario.getString("Correo")
          +"\n"+getString(R.string.celular)+": "+jsonUsuario.getString("Celular")
          +"\n"+getString(R.string.ciudad)+": "+jsonUsuario.getString("Ciudad"));
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }

    View.OnClickListener abrir = new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        // FragmentActualizar is the default, so buttonActualizar and any unmatched id land here.
        Fragment fragment = new FragmentActualizar();
        if (v.getId() == R.id.buttonCorreo)
          {
          fragment = new FragmentActualizarCorreo();
          Bundle bundle = new Bundle();
          // optString gives an empty value rather than throwing when ID is missing.
          bundle.putString("EXTRA1", jsonUsuario.optString("ID"));
          fragment.setArguments(bundle);
          }
        else if (v.getId() == R.id.buttonClave)
          fragment = new FragmentCambiarClave();
        else if (v.getId() == R.id.buttonHistorial)
          fragment = new FragmentHistorialTabs();

        // The transaction is not added to the back stack.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
      };
    rootView.findViewById(R.id.buttonActualizar).setOnClickListener(abrir);
    rootView.findViewById(R.id.buttonCorreo).setOnClickListener(abrir);
    rootView.findViewById(R.id.buttonClave).setOnClickListener(abrir);
    rootView.findViewById(R.id.buttonHistorial).setOnClickListener(abrir);

    return rootView;
    }
  }
