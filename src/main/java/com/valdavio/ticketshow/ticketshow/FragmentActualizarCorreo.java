/*
 * Sends a new e-mail address for the account whose ID the fragment receives as the EXTRA1
 * argument. The button hides the keyboard and calls attemptUpdate, which checks connectivity and
 * that the field is not empty. It then starts a UserUpdateMailTask while showProgress hides the
 * form. The task calls the update URL in the background; back on the main thread it shows the
 * server's Mensaje and either goes back on success or flags and clears the field. mUpdateTask is
 * set when a request starts and cleared when it ends or is cancelled, so requests never overlap.
 */
package com.valdavio.ticketshow.ticketshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

public class FragmentActualizarCorreo extends Fragment
  {

  private View rootView;
  private EditText mCorreoView;
  private View mProgressView;
  private View mLoginFormView;

  /**
   * Non-null while a request runs; attemptUpdate returns early while it is set.
   */
  private UserUpdateMailTask mUpdateTask = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
    rootView = inflater.inflate(R.layout.fragment_actualizar_correo, container, false);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_actualizar_correo_title));

    mCorreoView = (EditText) rootView.findViewById(R.id.textCorreo);

    mLoginFormView = rootView.findViewById(R.id.login_form);
    mProgressView = rootView.findViewById(R.id.login_progress);

    Button cambiarClave = (Button) rootView.findViewById(R.id.buttonCambiar);
    cambiarClave.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        attemptUpdate();
        }
      });

    return rootView;
    }

  public void attemptUpdate()
    {
    try
      {
      if (mUpdateTask != null)
        {
        return;
        }
      ConnectionDetector cd = new ConnectionDetector(getActivity());
      if(!cd.isConnectingToInternet())
        Toast.makeText(getActivity(),R.string.no_conexion,Toast.LENGTH_LONG).show();
      else
        {
        // Clears an error left by an earlier attempt before validating again.
        mCorreoView.setError(null);

        String correo = mCorreoView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only an empty field is rejected here; no address format is checked.
        if (TextUtils.isEmpty(correo))
          {
          mCorreoView.setError(getString(R.string.error_correo_required));
          focusView = mCorreoView;
          cancel = true;
          }

        if (cancel)
          {
          // focusView is non-null here, because cancel is only set together with it.
          focusView.requestFocus();
          }
        else
          {
          showProgress(true);
          // The user ID is read from the fragment arguments under EXTRA1, so the caller must
          // supply them.
          mUpdateTask = new UserUpdateMailTask(correo,getArguments().getString("EXTRA1"),getActivity().getResources().getString(R.string.url_actualizar_correo));
          mUpdateTask.execute((Void) null);
          }
        }
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public void showProgress(final boolean show)
    {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
      {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
      mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
        {
        @Override
        public void onAnimationEnd(Animator animation)
          {
          mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
          }
        });

      mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
      mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
        {
        @Override
        public void onAnimationEnd(Animator animation)
          {
          mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
          }
        });
      } else {
      mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
      mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    }

  public class UserUpdateMailTask extends AsyncTask<Void, Void, String>
    {
    private final String mCorreo,mUserId,URL;
    /**
     * Stays false unless the response's Respuesta is exactly 1, which includes the case where the
     * request throws.
     */
    private boolean success = false;

    UserUpdateMailTask(String correo, String id, String url)
      {
      mUserId = id;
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

        String correo = URLEncoder.encode(mCorreo,"utf-8");

        Log.i("URL",URL+"&correo="+correo+"&id="+mUserId);
        json = jParser.getJSONFromUrl(URL+"&correo="+correo+"&id="+mUserId);

        Log.i("RESPONSE",json.toString());

        if(json.getString("Respuesta").equals("1"))
          success = true;
        } catch (Exception e)
        {
        e.printStackTrace();
        }

      // Returns {} if the request failed before json was replaced, which makes onPostExecute show
      // the fallback error.
      return json.toString();
      }

    @Override
    protected void onPostExecute(final String response)
      {
      // Skips all UI work once the fragment is detached, since getActivity() would then be null.
      if(isAdded())
        {
        mUpdateTask = null;
        showProgress(false);

        try
          {
          JSONObject json = new JSONObject(response);
          Toast.makeText(getActivity(),json.optString("Mensaje",getString(R.string.fragment_compra_alert_error)),Toast.LENGTH_SHORT).show();

          if (success)
            {
            getActivity().onBackPressed();
            }
          else
            {
            // On failure the field gets an error and focus, and is emptied so that a new address
            // can be typed.
            mCorreoView.setError(getString(R.string.error_incorrect_data));
            mCorreoView.requestFocus();
            mCorreoView.setText("");
            }
          }
        catch (Exception e)
          {
          e.printStackTrace();
          }
        }
      }

    @Override
    protected void onCancelled()
      {
      // Clears the flag and shows the form again so the user can retry.
      mUpdateTask = null;
      showProgress(false);
      }
    }
  }
