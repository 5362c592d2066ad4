/*
 * Sends the current and new password for the session user and, when the server answers Respuesta
 * "1", returns to the profile. attemptCambiar validates both fields, builds the request URL from
 * the stored session ID and runs one ConsultaTask at a time. mTask is the guard: it is set when
 * the task starts and cleared as the answer arrives.
 */
package com.valdavio.ticketshow.ticketshow;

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
 * Changes the session user's password: the current one and the new one are both required.
 */
public class FragmentCambiarClave extends Fragment
  {
  private View rootView;
  private EditText mClaveView,mNuevaView;
  private View mProgressView;
  private View mLoginFormView;

  /**
   * Non-null while a request is running; attemptCambiar returns at once then, so repeated taps
   * send a single request.
   */
  private ConsultaTask mTask = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
    rootView = inflater.inflate(R.layout.fragment_cambiar_clave, container, false);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_cambiar_clave_title));
    ((PrincipalActivity) getActivity()).showSearch(false);

    mProgressView = rootView.findViewById(R.id.login_progress);
    mLoginFormView = rootView.findViewById(R.id.scrollView);

    mClaveView = (EditText) rootView.findViewById(R.id.textClave);
    mNuevaView = (EditText) rootView.findViewById(R.id.textNueva);

    rootView.findViewById(R.id.buttonCambiar).setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        attemptCambiar();
        }
      });

    return rootView;
    }

  public void attemptCambiar()
    {
    try
      {
      if (mTask != null)
        {
        return;
        }
      ConnectionDetector cd = new ConnectionDetector(getActivity());
      if(!cd.isConnectingToInternet())
        Toast.makeText(getActivity(),R.string.no_conexion,Toast.LENGTH_LONG).show();
      else
        {
        mClaveView.setError(null);
        mNuevaView.setError(null);

        String clave = mClaveView.getText().toString();
        String nueva = mNuevaView.getText().toString();

        View focusView = null;

        // Nueva is checked before clave, so when both are empty the later assignment wins and the
        // focus ends on the current-password field.
        if (TextUtils.isEmpty(nueva))
          {
          mNuevaView.setError(getString(R.string.fragment_cambiar_clave_error_nueva));
          focusView = mNuevaView;
          }

        if (TextUtils.isEmpty(clave))
          {
          mClaveView.setError(getString(R.string.error_clave_required));
          focusView = mClaveView;
          }

        if (focusView != null)
          {
          focusView.requestFocus();
          }
        else
          {
          // The session saved at login supplies ID; with no stored session the default text is not
          // valid JSON, and the catch below ends the attempt before any request.
          JSONObject jsonUsuario = new JSONObject(getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE).getString("jsonUsuario",""));
          showProgress(true);
          // Both passwords are URL-encoded as UTF-8 so characters such as & or + cannot break the
          // query; the ID is appended as stored.
          mTask = new ConsultaTask(this,getActivity().getResources().getString(R.string.url_cambiar_clave)+"&id="+jsonUsuario.getString("ID")+"&clave="+URLEncoder.encode(clave,"utf-8")+"&nueva="+URLEncoder.encode(nueva,"utf-8"))
            {
            @Override
            protected void respuesta(JSONObject json) throws Exception
              {
              // Cleared first so that a failed answer still allows a new attempt; a failed request
              // arrives as {} and shows the fallback error message.
              mTask = null;
              showProgress(false);
              Toast.makeText(getActivity(),json.optString("Mensaje",getString(R.string.fragment_compra_alert_error)),Toast.LENGTH_LONG).show();

              // On {} getString throws, ConsultaTask catches it and the form stays open.
              if (json.getString("Respuesta").equals("1"))
                backPressed();
              }
            };
          mTask.execute((Void) null);
          }
        }
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void backPressed()
    {
    getFragmentManager().beginTransaction().replace(R.id.frame_container, new FragmentPerfil()).commit();
    }

  public void showProgress(final boolean show)
    {
    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }
