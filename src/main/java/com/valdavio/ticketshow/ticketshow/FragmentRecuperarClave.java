/*
 * Shows one mail field and, on the button, sends a GET with that mail to the password-recovery URL
 * through ConsultaTask, hiding the form behind a progress view while the request runs. mTask works
 * as a guard: it is set when a request starts and cleared in the answer callback, so taps made in
 * between do nothing. The server's Mensaje is shown as a toast, and a Respuesta of "1" replaces
 * this fragment with FragmentLogin in frame_container. The hosting activity must be a
 * PrincipalActivity with a support action bar.
 */
package com.valdavio.ticketshow.ticketshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the server to send the password recovery mail. Reuses the mail form of
 * FragmentActualizarCorreo.
 */
public class FragmentRecuperarClave extends Fragment
  {
  private View rootView;
  private EditText mCorreoView;
  private View mProgressView;
  private View mLoginFormView;

  private ConsultaTask mTask = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
    rootView = inflater.inflate(R.layout.fragment_actualizar_correo, container, false);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_recuperar_clave_title));
    ((PrincipalActivity) getActivity()).showSearch(false);

    mProgressView = rootView.findViewById(R.id.login_progress);
    mLoginFormView = rootView.findViewById(R.id.scrollView);
    mCorreoView = (EditText) rootView.findViewById(R.id.textCorreo);

    Button recuperar = (Button) rootView.findViewById(R.id.buttonCambiar);
    recuperar.setText(R.string.fragment_recuperar_clave_title);
    recuperar.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        // A request is still waiting for its answer, and mTask is only cleared in respuesta, so no
        // second request can start before the first one answers.
        if (mTask != null)
          {
          return;
          }
        // When offline, only a toast is shown and mTask stays null, so the next tap tries again.
        ConnectionDetector cd = new ConnectionDetector(getActivity());
        if(!cd.isConnectingToInternet())
          Toast.makeText(getActivity(),R.string.no_conexion,Toast.LENGTH_LONG).show();
        else
          {
          try
            {
            // The mail is URL-encoded as UTF-8 and appended as the correo parameter; the checked
            // exception that encode declares is why this block sits in a try.
            String URL = getActivity().getResources().getString(R.string.url_recuperar_clave)+"&correo="+URLEncoder.encode(mCorreoView.getText().toString(),"utf-8");
            showProgress(true);
            mTask = new ConsultaTask(FragmentRecuperarClave.this,URL)
              {
              @Override
              protected void respuesta(JSONObject json) throws Exception
                {
                // Cleared first, so the button works again even if a later step of this callback
                // throws.
                mTask = null;
                showProgress(false);
                // Falls back to the generic error text when the answer has no Mensaje.
                Toast.makeText(getActivity(),json.optString("Mensaje",getString(R.string.fragment_compra_alert_error)),Toast.LENGTH_LONG).show();

                // getString throws when Respuesta is missing, which ends the callback after the
                // toast without navigating.
                if (json.getString("Respuesta").equals("1"))
                  backPressed();
                }
              };
            mTask.execute((Void) null);
            }
          catch (Exception e)
            {
            e.printStackTrace();
            }
          }
        }
      });

    return rootView;
    }

  /**
   * Swaps in a new FragmentLogin with replace and no back stack entry.
   */
  public void backPressed()
    {
    getFragmentManager().beginTransaction().replace(R.id.frame_container, new FragmentLogin()).commit();
    }

  /**
   * Progress and form swap visibility, so one of them is always GONE.
   */
  public void showProgress(final boolean show)
    {
    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }
