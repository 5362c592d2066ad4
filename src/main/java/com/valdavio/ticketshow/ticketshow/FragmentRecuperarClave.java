package com.valdavio.ticketshow.ticketshow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

  private RecuperarTask mTask = null;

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
        if (mTask != null)
          {
          return;
          }
        ConnectionDetector cd = new ConnectionDetector(getActivity());
        if(!cd.isConnectingToInternet())
          Toast.makeText(getActivity(),R.string.no_conexion,Toast.LENGTH_LONG).show();
        else
          {
          showProgress(true);
          mTask = new RecuperarTask(mCorreoView.getText().toString(),getActivity().getResources().getString(R.string.url_recuperar_clave));
          mTask.execute(new Void[0]);
          }
        }
      });

    return rootView;
    }

  public void backPressed()
    {
    getFragmentManager().beginTransaction().replace(R.id.frame_container, new FragmentLogin()).commit();
    }

  public void showProgress(final boolean show)
    {
    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

  public class RecuperarTask extends AsyncTask<Void, Void, String>
    {
    private final String mCorreo,URL;

    RecuperarTask(String correo, String url)
      {
      mCorreo = correo;
      URL = url;
      }

    @Override
    protected String doInBackground(Void... params)
      {
      JSONObject json = new JSONObject();
      try
        {
        JSONParser jParser = new JSONParser();
        json = jParser.getJSONFromUrl(URL+"&correo="+URLEncoder.encode(mCorreo,"utf-8"));
        Log.i("RESPONSE",json.toString());
        } catch (Exception e)
        {
        e.printStackTrace();
        }
      return json.toString();
      }

    @Override
    protected void onPostExecute(final String response)
      {
      if(isAdded())
        {
        mTask = null;
        showProgress(false);

        try
          {
          JSONObject json = new JSONObject(response);
          Toast.makeText(getActivity(),json.getString("Mensaje"),Toast.LENGTH_LONG).show();

          if (json.getString("Respuesta").equals("1"))
            backPressed();
          }
        catch (Exception e)
          {
          e.printStackTrace();
          }
        }
      }
    }
  }
