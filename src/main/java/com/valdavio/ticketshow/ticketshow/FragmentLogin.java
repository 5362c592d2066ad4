/*
 * Validates an email and password, sends them to the login URL and, on Respuesta "1", stores the
 * returned Usuario as the session and restarts the activity. attemptLogin runs at most one
 * ConsultaTask at a time, with mAuthTask as the guard that respuesta clears. The recover button
 * swaps in FragmentRecuperarClave in the same container.
 */
package com.valdavio.ticketshow.ticketshow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Logs the user in. The server's Usuario object becomes prefs "jsonUsuario" (the session) and the
 * activity restarts, so the drawer and the menu follow the session.
 */
public class FragmentLogin extends Fragment
  {
  private View rootView;
  private EditText mCorreoView,mClaveView;
  private View mProgressView;
  private View mLoginFormView;

  /**
   * Set when a request starts and cleared at the top of respuesta; while it is set, attemptLogin
   * ignores further taps.
   */
  private ConsultaTask mAuthTask = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
    rootView = inflater.inflate(R.layout.fragment_login, container, false);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_login_title));
    ((PrincipalActivity) getActivity()).showSearch(false);

    mProgressView = rootView.findViewById(R.id.login_progress);
    mLoginFormView = rootView.findViewById(R.id.scrollView);

    mCorreoView = (EditText) rootView.findViewById(R.id.textCorreo);
    mClaveView = (EditText) rootView.findViewById(R.id.textClave);

    rootView.findViewById(R.id.buttonIngresar).setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        attemptLogin();
        }
      });

    rootView.findViewById(R.id.buttonRecuperar).setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        // The recover screen replaces this one without a back-stack entry.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, new FragmentRecuperarClave()).commit();
        }
      });

    return rootView;
    }

  public void attemptLogin()
    {
    if (mAuthTask != null)
      {
      return;
      }
    ConnectionDetector cd = new ConnectionDetector(getActivity());
    if(!cd.isConnectingToInternet())
      Toast.makeText(getActivity(),R.string.no_conexion,Toast.LENGTH_LONG).show();
    else
      {
      mCorreoView.setError(null);
      mClaveView.setError(null);

      String correo = mCorreoView.getText().toString();
      String clave = mClaveView.getText().toString();

      View focusView = null;

      // Clave is checked first and correo second, so with both empty the email field ends up
      // focused.
      if (TextUtils.isEmpty(clave))
        {
        mClaveView.setError(getString(R.string.error_clave_required));
        focusView = mClaveView;
        }

      if (TextUtils.isEmpty(correo))
        {
        mCorreoView.setError(getString(R.string.error_correo_required));
        focusView = mCorreoView;
        }

      if (focusView != null)
        {
        focusView.requestFocus();
        }
      else
        {
        try
          {
          // Email and password are URL-encoded as UTF-8; a password containing & would otherwise
          // split the query.
          String URL = getActivity().getResources().getString(R.string.url_login)+"&correo="+URLEncoder.encode(correo,"utf-8")+"&clave="+URLEncoder.encode(clave,"utf-8");
          showProgress(true);
          mAuthTask = new ConsultaTask(this,URL)
            {
            @Override
            protected void respuesta(JSONObject json) throws Exception
              {
              // Cleared before anything that can throw, so a failed answer still allows another
              // attempt.
              mAuthTask = null;
              showProgress(false);
              // A failed request arrives as {}, so the fallback error text is shown and the
              // getString below throws inside ConsultaTask, which only logs it.
              Toast.makeText(getActivity(),json.optString("Mensaje",getString(R.string.fragment_compra_alert_error)),Toast.LENGTH_SHORT).show();

              if (json.getString("Respuesta").equals("1"))
                {
                SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Only the Usuario object is kept; FragmentPerfil, FragmentCambiarClave and
                // FragmentHistorialTabs read their fields from it.
                editor.putString("jsonUsuario",json.getJSONObject("Usuario").toString());
                editor.commit();

                // Restarts as "cerrar sesion" does: the new activity reads the session.
                Intent mIntent = getActivity().getIntent();
                // The intent is read before finish so the restart reopens the same activity with
                // its original extras.
                getActivity().finish();
                startActivity(mIntent);
                }
              }
            };
          mAuthTask.execute((Void) null);
          }
        catch (Exception e)
          {
          e.printStackTrace();
          }
        }
      }
    }

  public void showProgress(final boolean show)
    {
    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }
