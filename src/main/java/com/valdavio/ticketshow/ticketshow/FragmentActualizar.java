/*
 * Edits the profile fields (city, province, address, phones, birth date, gender and newsletter
 * flag) of the record kept as a JSON string in SharedPreferences, and sends them to a server.
 * onCreateView fills the form from that stored JSON. The button hides the keyboard and calls
 * attemptActualizar, which checks connectivity and required fields, URL-encodes the values and
 * starts a UserUpdateTask. The task calls the update URL off the main thread; onPostExecute then
 * shows the server's Mensaje, and on success writes the decoded values back into the same
 * jsonUsuario object and preference before going back. mUpdateTask allows one request at a time,
 * while showProgress swaps the form for the progress view.
 */
package com.valdavio.ticketshow.ticketshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FragmentActualizar extends Fragment
  {
  private View rootView;
  private EditText mciudad,mprovincia,mdireccion,mtelefono,mcelular,dia,año;
  private Spinner spinnerGenero,mes;
  private CheckBox checkBoxBoletin;

  /**
   * Non-null while a request is running; attemptActualizar returns early while it is set, and
   * onPostExecute or onCancelled clears it.
   */
  private UserUpdateTask mUpdateTask;

  private View mActualizarFormView;
  private View mProgressView;

  /**
   * Parsed copy of the stored jsonUsuario preference. Its ID is read when sending and the object
   * is updated in place after a successful save, so onCreateView must load it before
   * attemptActualizar runs.
   */
  private JSONObject jsonUsuario;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
    rootView = inflater.inflate(R.layout.fragment_actualizar_datos, container, false);

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_actualizar_title));

    mProgressView = rootView.findViewById(R.id.login_progress);
    mActualizarFormView = rootView.findViewById(R.id.scrollPrincipal);

    mciudad = (EditText) rootView.findViewById(R.id.editCiudad);
    mprovincia = (EditText) rootView.findViewById(R.id.editProvincia);
    mdireccion = (EditText) rootView.findViewById(R.id.editDireccion);
    mtelefono = (EditText) rootView.findViewById(R.id.editTelefonoDomicilio);
    mcelular = (EditText) rootView.findViewById(R.id.editTelefonoCelular);
    dia = (EditText) rootView.findViewById(R.id.editTextdia);
    año = (EditText) rootView.findViewById(R.id.editTextAño);
    checkBoxBoletin = (CheckBox) rootView.findViewById(R.id.checkBoxBoletin);

    spinnerGenero = (Spinner) rootView.findViewById(R.id.spinnerGenero);
    // Item order matters: index 0 is Masculino and index 1 is Femenino, matching the Genero
    // selection below and the Femenino check in attemptActualizar.
    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,new String[]{"Masculino","Femenino"});
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinnerGenero.setAdapter(spinnerArrayAdapter);

    mes = (Spinner) rootView.findViewById(R.id.spinnerMes);
    // Items come from R.array.meses. The selected index is set from the stored month number minus
    // one, and attemptActualizar maps the selected text back to a two-digit month.
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),R.array.meses,R.layout.spinner_item);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    mes.setAdapter(adapter);

    Button actualizarDatos = (Button) rootView.findViewById(R.id.buttonActualizar);
    actualizarDatos.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        attemptActualizar();
        }
      });
    try
      {
      SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE);
      // A missing preference yields the empty string, which JSONObject rejects with an exception;
      // the catch below then leaves the form blank and jsonUsuario null. A missing key stops the
      // filling at that key, leaving earlier fields set.
      jsonUsuario = new JSONObject(prefs.getString("jsonUsuario",""));

      mciudad.setText(jsonUsuario.getString("Ciudad"));
      mprovincia.setText(jsonUsuario.getString("Provincia"));
      mdireccion.setText(jsonUsuario.getString("Direccion"));
      mtelefono.setText(jsonUsuario.getString("Telefono"));
      mcelular.setText(jsonUsuario.getString("Celular"));

      // Only the exact string true checks the box; any other value leaves the layout's default
      // state.
      if(jsonUsuario.getString("Boletin").equals("true"))
        checkBoxBoletin.setChecked(true);

      if(jsonUsuario.getString("Genero").equals("F"))
        spinnerGenero.setSelection(1);
      else
        spinnerGenero.setSelection(0);

      // FechaNac is stored as yyyy-MM-dd
      String[] fecha = jsonUsuario.getString("FechaNac").split("-");
      año.setText(fecha[0]);
      dia.setText(fecha[2]);
      // Example: FechaNac 1990-07-15 gives año 1990, dia 15 and month index 7 - 1 = 6, the seventh
      // item.
      mes.setSelection(Integer.parseInt(fecha[1]) - 1);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    return rootView;
    }

  public void attemptActualizar()
    {
    try
      {
      // Stops a second tap from starting another request while one is in flight.
      if (mUpdateTask != null)
        {
        return;
        }
      ConnectionDetector cd = new ConnectionDetector(getActivity());
      if(!cd.isConnectingToInternet())
        Toast.makeText(getActivity(),R.string.no_conexion,Toast.LENGTH_LONG).show();
      else
        {
        boolean cancel = false;

        // mesString stays 00 when the selected text matches none of the cases below.
        String fecha="00",mesString="00";
        switch(mes.getSelectedItem().toString())
          {
          case "Enero":
            mesString="01";
          break;
          case "Febrero":
            mesString="02";
          break;
          case "Marzo":
            mesString="03";
          break;
          case "Abril":
            mesString="04";
          break;
          case "Mayo":
            mesString="05";
          break;
          case "Junio":
            mesString="06";
          break;
          case "Julio":
            mesString="07";
          break;
          case "Agosto":
            mesString="08";
          break;
          case "Septiembre":
            mesString="09";
          break;
          case "Octubre":
            mesString="10";
          break;
          case "Noviembre":
            mesString="11";
          break;
          case "Diciembre":
            mesString="12";
          break;
          }
        // Example: año 1990, Julio and dia 5 give 1990-07-5. Day and year are used exactly as
        // typed, with no padding or range check.
        fecha=año.getText().toString()+"-"+mesString+"-"+dia.getText().toString();

        String boletin = "false";
        if(checkBoxBoletin.isChecked())
          boletin = "true";

        String ciudad = mciudad.getText().toString();
        String provincia = mprovincia.getText().toString();
        String direccion = mdireccion.getText().toString();
        String celular = mcelular.getText().toString();
        String telefono = mtelefono.getText().toString();

        String genero = "M";
        if(spinnerGenero.getSelectedItem().toString().equals("Femenino"))
          genero = "F";

        // Every text field is required. TextUtils.isEmpty only rejects zero-length text, so a
        // field holding only spaces passes. No field gets focus or an inline error, only the
        // toast.
        if (TextUtils.isEmpty(año.getText().toString()) || TextUtils.isEmpty(dia.getText().toString()) || TextUtils.isEmpty(ciudad) || TextUtils.isEmpty(provincia) || TextUtils.isEmpty(direccion) || TextUtils.isEmpty(telefono) || TextUtils.isEmpty(celular))
          {
          Toast.makeText(getActivity(), R.string.error_fields_required,Toast.LENGTH_LONG).show();
          cancel = true;
          }

        if (!cancel)
          {
          try
            {
            showProgress(true);
            // Free-text values are URL-encoded here, so San José becomes San+Jos%C3%A9. genero and
            // boletin are fixed ASCII values and are passed as they are. The encoded strings are
            // decoded again in onPostExecute before being stored.
            mUpdateTask = new UserUpdateTask(jsonUsuario.getString("ID"),URLEncoder.encode(fecha,"utf-8"),genero,URLEncoder.encode(ciudad,"utf-8"),URLEncoder.encode(provincia,"utf-8"),URLEncoder.encode(direccion,"utf-8"),URLEncoder.encode(telefono,"utf-8"),URLEncoder.encode(celular,"utf-8"),boletin,getActivity().getResources().getString(R.string.url_actualizar));
            mUpdateTask.execute((Void) null);
            }
          catch (Exception e)
            {
            e.printStackTrace();
            }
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
    // Replaces whatever is in frame_container with a fresh FragmentPerfil, without adding the
    // transaction to the back stack.
    FragmentPerfil fragment = new FragmentPerfil();
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.frame_container, fragment);
    fragmentTransaction.commit();
    }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public void showProgress(final boolean show)
    {
    // On API 13 and up the form and progress views cross-fade over the system short animation
    // time; below that their visibility is simply toggled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
      {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      // Visibility is set both before the fade and again in onAnimationEnd, so the final state
      // holds once the animation stops.
      mActualizarFormView.setVisibility(show ? View.GONE : View.VISIBLE);
      mActualizarFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
        {
        @Override
        public void onAnimationEnd(Animator animation)
          {
          mActualizarFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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
      mActualizarFormView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    }

  /**
   * Sends the update in doInBackground and applies the result on the main thread. fecha, ciudad,
   * provincia, direccion, telefono and celular arrive URL-encoded; usuarioID, genero and boletin
   * do not.
   */
  public class UserUpdateTask extends AsyncTask<Void, Void, String>
    {
    private final String URL;
    /**
     * Set only by doInBackground and read in onPostExecute; it stays false when the request
     * throws.
     */
    private boolean success;
    private String usuarioID,fecha,genero,ciudad,provincia,direccion,telefono,celular, boletin;

    UserUpdateTask(String usuarioID, String fecha, String genero, String ciudad, String provincia, String direccion, String telefono, String celular,String boletin, String url)
      {
      URL = url;
      this.usuarioID=usuarioID;
      this.fecha=fecha;
      this.genero=genero;
      this.ciudad=ciudad;
      this.provincia=provincia;
      this.direccion=direccion;
      this.telefono=telefono;
      this.celular=celular;
      this.boletin=boletin;
      }

    @Override
    protected String doInBackground(Void... params)
      {
      JSONObject json = new JSONObject();
      try
        {
        JSONParser jParser = new JSONParser();
        Log.i("Actualizar",URL+"&id="+usuarioID+"&fecha="+fecha+"&genero="+genero+"&ciudad="+ciudad+"&provincia="+provincia+"&direccion="+direccion+"&telefono="+telefono+"&celular="+celular+"&boletin="+boletin);
        // Parameters are appended with a leading &, so they follow whatever query the url resource
        // already carries.
        json = jParser.getJSONFromUrl(URL+"&id="+usuarioID+"&fecha="+fecha+"&genero="+genero+"&ciudad="+ciudad+"&provincia="+provincia+"&direccion="+direccion+"&telefono="+telefono+"&celular="+celular+"&boletin="+boletin);
        Log.i("RESPONSE",json.toString());

        // Only a Respuesta of exactly 1 counts as success; a missing key throws and leaves success
        // false.
        if(json.getString("Respuesta").equals("1"))
          success = true;
        else
          success = false;
        } catch (Exception e)
        {
        e.printStackTrace();
        }
      // When the request fails before json is replaced, this returns {}, so onPostExecute shows
      // the fallback error text.
      return json.toString();
      }

    @Override
    protected void onPostExecute(final String response)
      {
      // Skips all UI and preference work once the fragment is no longer attached, since
      // getActivity() would then be null.
      if(isAdded())
        {
        mUpdateTask = null;
        showProgress(false);

        try
          {
          JSONObject json = new JSONObject(response);
          // Shows the server's Mensaje, or the generic error string when the response has none.
          Toast.makeText(getActivity(),json.optString("Mensaje",getString(R.string.fragment_compra_alert_error)),Toast.LENGTH_LONG).show();

          if (success)
            {
            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Values are decoded back to the typed text, so San+Jos%C3%A9 becomes San José again.
            // The stored JSON then holds plain text and the form refills correctly next time.
            jsonUsuario.put("Ciudad",URLDecoder.decode(ciudad,"utf-8"));
            jsonUsuario.put("Provincia",URLDecoder.decode(provincia,"utf-8"));
            jsonUsuario.put("Direccion",URLDecoder.decode(direccion,"utf-8"));
            jsonUsuario.put("Telefono",URLDecoder.decode(telefono,"utf-8"));
            jsonUsuario.put("Celular",URLDecoder.decode(celular,"utf-8"));
            jsonUsuario.put("FechaNac",URLDecoder.decode(fecha,"utf-8"));
            jsonUsuario.put("Genero",URLDecoder.decode(genero,"utf-8"));
            jsonUsuario.put("Boletin",URLDecoder.decode(boletin,"utf-8"));

            // commit writes synchronously, so the preference is saved before onBackPressed leaves
            // this fragment.
            editor.putString("jsonUsuario",jsonUsuario.toString());
            editor.commit();

            getActivity().onBackPressed();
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
      // Clears the running flag and restores the form so that a new attempt is possible.
      mUpdateTask = null;
      showProgress(false);
      }
    }
  }
