/*
 * Collects the delivery details for a ticket purchase and sends them to a server, then moves on to
 * the purchase detail screen. onCreateView fills the form from the user JSON stored in
 * SharedPreferences and wires the radio groups, which set lugarEntrega and otroRetiro. The "next"
 * button calls attemptGuardar, which reads those two fields, validates the matching inputs, builds
 * a query URL and starts GuardarTask. The task fetches the URL in the background, and
 * onPostExecute either replaces this fragment or shows an error toast. The mGuardarTask field is
 * shared by these steps and blocks a second request while one is running.
 */
package com.valdavio.ticketshow.ticketshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONObject;

import java.net.URLEncoder;

public class FragmentSingleCompraDatos extends Fragment {
	
	/**
	 * Non-null while a save request is running; attemptGuardar returns at once while it is set,
	 * and onPostExecute or onCancelled clear it, so repeated taps start only one request.
	 */
	private GuardarTask mGuardarTask = null;
	/**
	 * Delivery mode sent as lugarEntrega: "P" for pickup and "E" for home delivery. It decides
	 * which inputs attemptGuardar validates and which parameters it appends.
	 */
	String lugarEntrega="P";
	/**
	 * Kept as the strings "true" or "false" because it is appended directly to the query and
	 * compared with equals.
	 */
	String otroRetiro="false";

	/**
	 * Shown in place of mContentView by showProgress while the save request runs.
	 */
	private View mProgressView;
	private View mContentView;
	
	View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
 
        rootView = inflater.inflate(R.layout.fragment_compra_datos, container, false);

        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getActivity().getString(R.string.fragment_compra_title_datos));
        
    	mProgressView = rootView.findViewById(R.id.login_progress);
    	mContentView = rootView.findViewById(R.id.scrollView);
        
        ConnectionDetector cd = new ConnectionDetector(getActivity());
    	boolean isInternetPresent = cd.isConnectingToInternet();
    	// With no connection, a non-cancelable dialog offers only an exit that kills the process.
    	// The early return skips the prefill and all listener setup.
    	if (!isInternetPresent) {
    		//No internet
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setMessage(R.string.no_conexion)
    		.setCancelable(false)
    		.setPositiveButton(R.string.salir_no_conexion, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    		    	android.os.Process.killProcess(android.os.Process.myPid());
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    		
    		return rootView;
    	}
        
        try {
    		// Prefill from the stored user JSON. A missing key throws, and the catch only prints
    		// it, so fields set before the failing key keep their values and the rest stay blank.
    		SharedPreferences settings = getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE);
    		JSONObject usuarioJO = new JSONObject(settings.getString("jsonUsuario",""));
    		
    		EditText editContacto = (EditText) rootView.findViewById(R.id.editContacto);
    		editContacto.setText(usuarioJO.getString("Nombres")+" "+usuarioJO.getString("Apellidos"));
    		EditText editCedula = (EditText) rootView.findViewById(R.id.editCedula);
    		editCedula.setText(usuarioJO.getString("Cedula"));
    		EditText editTlf = (EditText) rootView.findViewById(R.id.editTelefono);
    		editTlf.setText(usuarioJO.getString("Celular"));
    		EditText editDir = (EditText) rootView.findViewById(R.id.editDireccion);
    		editDir.setText(usuarioJO.getString("Direccion"));
    		EditText editCity= (EditText) rootView.findViewById(R.id.editCiudad);
    		editCity.setText(usuarioJO.getString("Ciudad"));
    		EditText editProv = (EditText) rootView.findViewById(R.id.editProvincia);
    		editProv.setText(usuarioJO.getString("Provincia"));

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
                
        RadioGroup radioGroupTipo = (RadioGroup) rootView.findViewById(R.id.radioGroupTipo);
        radioGroupTipo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// Looked up again on every change rather than cached.
            	LinearLayout layRetiro = (LinearLayout) rootView.findViewById(R.id.layRetiro);
            	LinearLayout layDomicilio = (LinearLayout) rootView.findViewById(R.id.layDomicilio);
            	if(checkedId == R.id.radioButtonRetiro){
        			lugarEntrega="P";
            		layRetiro.setVisibility(View.VISIBLE);
            		layDomicilio.setVisibility(View.GONE);
            	}else if(checkedId == R.id.radioButtonDomicilio){
            		// Delivery is allowed only when HorasFaltantes in the stored event JSON is at
            		// least 144. For example, 150 switches to delivery, while 100 shows a toast
            		// and checks the pickup radio, which calls this listener again with the pickup
            		// id and sets lugarEntrega back to "P". If parsing fails, lugarEntrega and the
            		// layouts stay as they were.
            		try {
            			SharedPreferences setting = getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE);
            			String jsonString = setting.getString("jsonSingleEvento","");
    					JSONObject jsonObject = new JSONObject(jsonString);
    					String horasF=jsonObject.getString("HorasFaltantes");
    					int horas=Integer.parseInt(horasF);
    					if(horas>=144){
    						lugarEntrega="E";
    						layRetiro.setVisibility(View.GONE);
    	            		layDomicilio.setVisibility(View.VISIBLE);
    					} else {
    						Toast.makeText(getActivity(), R.string.fragment_compra_alert_horas_limite, Toast.LENGTH_LONG).show();
    						RadioButton radio = (RadioButton) rootView.findViewById(R.id.radioButtonRetiro);
    						radio.setChecked(true);
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
            	}
            }
        });
        
        RadioGroup radioGroupRetiro = (RadioGroup) rootView.findViewById(R.id.radioGroupRetiro);
        radioGroupRetiro.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
            	LinearLayout layRetiroOtra = (LinearLayout) rootView.findViewById(R.id.layRetiroOtraPersona);
            	// Chooses whether the buyer or another person picks up; "Otra" reveals the fields
            	// for that person's name and ID.
            	if(checkedId == R.id.radioButtonYo){
            		otroRetiro="false";
            		layRetiroOtra.setVisibility(View.GONE);
            	} else if(checkedId == R.id.radioButtonOtra){
            		otroRetiro="true";
            		layRetiroOtra.setVisibility(View.VISIBLE);
            	}
            }
        });
        
        Button sgtButton = (Button)rootView.findViewById(R.id.buttonSgt);
        sgtButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Hides the soft keyboard before the save attempt.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(rootView.getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
				attemptGuardar();
			}
		});
        
        return rootView;
    }
    
    /**
     * Builds a GET URL from the url_guardar_datos resource, adding client credentials and the
     * inputs that match lugarEntrega. Every validation failure shows a toast and returns before
     * the progress view or the task starts. Any exception, such as unreadable stored JSON, is
     * printed and no request is sent.
     */
    public void attemptGuardar() {

		if (mGuardarTask != null) {
			return;
		}

		ConnectionDetector cd = new ConnectionDetector(getActivity());
		if(!cd.isConnectingToInternet()){
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_conexion), Toast.LENGTH_LONG).show();
			return;
		} else {
			try {
				String url = getActivity().getResources().getString(R.string.url_guardar_datos);
				
				SharedPreferences settings = getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE);
	    		JSONObject usuarioJO = new JSONObject(settings.getString("jsonUsuario",""));
	    		
	    		// The client ID and token come from the stored user JSON.
	    		url+="&clienteID="+usuarioJO.getString("ID")+"&tokenID="+usuarioJO.getString("TokenID");
				
				url+="&lugarEntrega="+lugarEntrega;
				
				// Pickup by someone else needs that person's ID, first name and last name, and the
				// ID must pass verificarCedula. The values are URL-encoded as UTF-8. Pickup by the
				// buyer sends only otroRetiro.
				if(lugarEntrega.equals("P")){
					if(otroRetiro.equals("true")){
						EditText editCi= (EditText) rootView.findViewById(R.id.editCedulaRetiro);
						String cedula = editCi.getText().toString();
						editCi= (EditText) rootView.findViewById(R.id.editNombre);
						String nombre = editCi.getText().toString();
						editCi= (EditText) rootView.findViewById(R.id.editApellido);
						String apellido = editCi.getText().toString();
						
						if (TextUtils.isEmpty(cedula) || TextUtils.isEmpty(nombre) || TextUtils.isEmpty(apellido)){
							Toast.makeText(getActivity(), R.string.fragment_compra_alert_vacio, Toast.LENGTH_LONG).show();
			        		return;
						} else if(!verificarCedula(cedula)) {
							Toast.makeText(getActivity(), R.string.fragment_registro_alert_cedula, Toast.LENGTH_LONG).show();
			        		return;
						}
						
						url+="&cedulaRetiro="+URLEncoder.encode(cedula, "UTF-8")+"&nombreRetiro="+URLEncoder.encode(nombre, "UTF-8")+"&apellidoRetiro="+URLEncoder.encode(apellido, "UTF-8")+"&otroRetiro="+otroRetiro;
					} else {
						url+="&otroRetiro="+otroRetiro;
					}
				} else{
					// Delivery needs all six contact fields. They were prefilled from the profile
					// but can be edited before they are read here.
					EditText editContacto = (EditText) rootView.findViewById(R.id.editContacto);
					String contacto = editContacto.getText().toString();
					EditText editCedula = (EditText) rootView.findViewById(R.id.editCedula);
					String cedula = editCedula.getText().toString();
					EditText editTelefono = (EditText) rootView.findViewById(R.id.editTelefono);
					String telefono = editTelefono.getText().toString();
					EditText editDir = (EditText) rootView.findViewById(R.id.editDireccion);
					String dir = editDir.getText().toString();
					EditText editCiudad = (EditText) rootView.findViewById(R.id.editCiudad);
					String ciudad = editCiudad.getText().toString();
					EditText editProv = (EditText) rootView.findViewById(R.id.editProvincia);
					String prov = editProv.getText().toString();
					
					if (TextUtils.isEmpty(contacto) || TextUtils.isEmpty(cedula) || TextUtils.isEmpty(telefono) || TextUtils.isEmpty(dir) || TextUtils.isEmpty(ciudad) || TextUtils.isEmpty(prov)){
						Toast.makeText(getActivity(), R.string.fragment_compra_alert_vacio, Toast.LENGTH_LONG).show();
		        		return;
					} else if(!verificarCedula(cedula)) {
						Toast.makeText(getActivity(), R.string.fragment_registro_alert_cedula, Toast.LENGTH_LONG).show();
		        		return;
					}
					
					url+="&contactoEnvio="+URLEncoder.encode(contacto, "UTF-8")+"&cedulaEnvio="+URLEncoder.encode(cedula, "UTF-8")+"&telefonoEnvio="+URLEncoder.encode(telefono, "UTF-8")+"&direccionEnvio="+URLEncoder.encode(dir, "UTF-8")+"&ciudadEnvio="+URLEncoder.encode(ciudad, "UTF-8")+"&provinciaEnvio="+URLEncoder.encode(prov, "UTF-8");
					
				}
				
				// Reached only after validation passes; the task keeps the finished URL.
				showProgress(true);
				mGuardarTask = new GuardarTask(url);
				mGuardarTask.execute((Void) null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
    
    /**
     * Accepts only a string of exactly 10 digits. The first two digits, read as a number, must be
     * 1 to 24, and the third digit must be below 6. The first nine digits are then weighted
     * 2,1,2,1,…; any product of 10 or more has 9 subtracted. The resulting sum must match the
     * tenth digit.
     */
    private boolean verificarCedula(String cedula){
    	int[] coefficients = {2, 1, 2, 1, 2, 1, 2, 1, 2};
    	
    	if(cedula.matches("[0-9]*") && cedula.length()==10){
    		// Two characters parsed as one number, so "07" gives 7 and "00" is rejected by the
    		// range check below.
    		int cedProvincia= Integer.parseInt(""+cedula.charAt(0)+cedula.charAt(1));
    		int tercerdig= Integer.parseInt(""+cedula.charAt(2));
    		
    		if(cedProvincia<=0 || cedProvincia>24 || tercerdig>=6){
    			return false;
    		} else {
    			int digVerificador= Integer.parseInt(""+cedula.charAt(9));
    			int temp=0;
    			int total=0;
    			for(int i=0;i<coefficients.length;i++){
    				// For example, a 6 at index 0 gives 2×6=12, which is reduced to 3, while a 7
    				// at index 1 gives 1×7=7 unchanged.
    				temp = coefficients[i] * Integer.parseInt(""+cedula.charAt(i));
    				if(temp>=10){
    					temp-=9;
    				}
    				total+=temp;
    			}
    			// A sum of 25 gives 25 % 10 = 5, so the check digit must be 10 − 5 = 5. A multiple
    			// of 10 needs check digit 0, and a sum of 7 needs 3.
    			if(total>0){
    				total=total%10;
    				if(total!=0){
    					total=10-total;
    				}
    			}
    			if(total==digVerificador){
    				return true;
    			} else {
    				return false;
    			}
    		}
    		
    	}
    	
    	return false;
    }

    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
			mContentView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
    
    /**
     * success is written in doInBackground and read in onPostExecute, which AsyncTask runs on the
     * UI thread after the background work completes.
     */
    public class GuardarTask extends AsyncTask<Void, Void, String> {

		private boolean success = false;
		private final String URL;

		GuardarTask(String url) {
			URL = url;
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jsonObject = new JSONObject();

			try {
				JSONParser jParser = new JSONParser();
				
				// Getting JSON from URL
				jsonObject = jParser.getJSONFromUrl(URL);
				Log.i("RESPONSE",jsonObject.toString());
				
				// Only the string "true" in Respuesta counts as success; any exception during the
				// fetch or parse leaves success false.
				if(jsonObject.getString("Respuesta").equals("true")){
					success=true;
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject.toString();
		}

		@Override
		protected void onPostExecute(final String data) {
			// Results are applied only while the fragment is attached, because getFragmentManager
			// and getActivity need a host.
			if(isAdded()){
				mGuardarTask = null;
				showProgress(false);
				
				if (success) {
					
					// On success, the detail fragment replaces this one in frame_container with
					// empty arguments and is not added to the back stack.
					Bundle args = new Bundle();
			        Fragment fragmentCom = new FragmentSingleCompraDetalle();
			   	 	fragmentCom.setArguments(args);
			   		FragmentManager fragmentManagerCom = getFragmentManager();
			        FragmentTransaction fragmentTransactionCom = fragmentManagerCom.beginTransaction();
			        fragmentTransactionCom.replace(R.id.frame_container, fragmentCom);
			        fragmentTransactionCom.commit();
					
				} else {
					Toast.makeText(getActivity(), R.string.fragment_compra_alert_error, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task clears the guard and brings the form back, so the user can retry.
			mGuardarTask = null;
			showProgress(false);
		}
	}
    
    /**
     * Asks for confirmation before leaving the purchase. "Yes" reads idEvento from the stored
     * event JSON and replaces this fragment with FragmentSingleEvento, passing "0" as EXTRA2. If
     * reading the JSON fails, the exception is printed and the screen stays. "No" only closes the
     * dialog.
     */
    public void backPressed(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.fragment_compra_alert_salir)
		.setCancelable(false)
		.setPositiveButton(R.string.afirmacion, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
	    			SharedPreferences setting = getActivity().getSharedPreferences("MisPreferencias", getActivity().MODE_PRIVATE);
	    			String jsonString = setting.getString("jsonSingleEvento","");
					JSONObject jsonObject = new JSONObject(jsonString);
					
					Fragment fragment = new FragmentSingleEvento();
					Bundle data = new Bundle();
					data.putString("EXTRA1", jsonObject.getString("idEvento"));
					data.putString("EXTRA2", "0");
					fragment.setArguments(data);
					
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.replace(R.id.frame_container, fragment);
			        ft.commit();
			        
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.negacion, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

    }
 
}
