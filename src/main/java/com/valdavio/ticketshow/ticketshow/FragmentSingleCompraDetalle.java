/*
 * Shows the order-detail step of a purchase: event fields read from shared preferences, plus a
 * server-fetched list of tickets and amounts. onCreateView parses the stored event and user JSON,
 * builds a detail URL carrying the user's ID and token, and starts DetalleTask, whose
 * onPostExecute fills the amounts, the insurance toggle state and the RecyclerView. The insurance
 * button and deleteTicket start SetSeguroTask and EliminarTask; on success each calls drawDetalle,
 * which requests the detail again or hides the list once num_tickets reaches zero. The tasks share
 * num_tickets, activar and the task fields, and the two changing tasks show the progress overlay
 * in their constructors, which onPostExecute or onCancelled hides again.
 */
package com.valdavio.ticketshow.ticketshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterCompraDetalle;

import org.json.JSONObject;

public class FragmentSingleCompraDetalle extends Fragment {

    /**
     * Amount labels, each set from the detail response as "$" followed by the server's string
     * unchanged.
     */
    private TextView textSubtotal, textDescuento, textEnvio, textSeguro, textTotal;
    /**
     * Number of entries in DetalleCompra from the last detail response, lowered by one locally
     * after each successful delete; it gates the next button and decides whether drawDetalle
     * requests the detail again.
     */
    private int num_tickets = 0;
    /**
     * Event parsed from "jsonSingleEvento" in onCreateView; deleteTicket searches its Funciones
     * and Localidades, so it stays null if that parse failed or onCreateView returned early for
     * lack of a connection.
     */
    private JSONObject eventoOb;
    /**
     * This stays null until the first detail response arrives; until then the insurance button
     * sends nothing.
     */
    private String activar;

    /**
     * Its label is switched between activate and deactivate by DetalleTask to match the value it
     * gives activar.
     */
    private Button buttonSeguro;

    /**
     * Each reference is cleared in onPostExecute, only while the fragment is attached, and in
     * onCancelled; eliminarTask is the only one checked for null before a new task starts.
     */
    private SetSeguroTask setSeguroTask = null;
    private DetalleTask detalleTask = null;
    private EliminarTask eliminarTask = null;

    /**
     * Swapped by showProgress: one is visible while the other is gone.
     */
    private View mProgressView, mContentView;

    /**
     * Kept so click listeners and task callbacks can look up views after onCreateView has
     * returned.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_compra_detalle, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_compra_title_detalle));

        mProgressView = rootView.findViewById(R.id.login_progress);
        mContentView = rootView.findViewById(R.id.scrollView);

        textSubtotal = (TextView)rootView.findViewById(R.id.textSubtotal);
        textDescuento = (TextView)rootView.findViewById(R.id.textDescuento);
        textEnvio = (TextView)rootView.findViewById(R.id.textEnvio);
        textSeguro = (TextView)rootView.findViewById(R.id.textSeguro);
        textTotal = (TextView)rootView.findViewById(R.id.textTotal);

        // Without a connection a non-cancelable dialog offers only to end the app, and the method
        // returns before any button is wired or the detail is requested, so activar and eventoOb
        // stay null.
        ConnectionDetector cd = new ConnectionDetector(getActivity());
        if(!cd.isConnectingToInternet()){

            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(R.string.no_conexion)
                    .setCancelable(false)
                    .setPositiveButton(R.string.salir_no_conexion, new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            // Ends the whole app process, not only this screen.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
            final AlertDialog alertDialog = alert.create();
            alertDialog.show();

            return rootView;
        }

        //LOS TERMINOS Y CONDICIONES LLEVAN AL NAVEGADOR
        TextView textTerminos = (TextView)rootView.findViewById(R.id.textTerminos);
        textTerminos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The terms link is opened by whatever app handles ACTION_VIEW for the URL taken
                // from string resources.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getActivity().getResources().getString(R.string.url_terminos)));
                startActivity(i);
            }
        });

        // SI EL VALOR ES MAYOR QUE CERO POR LO QUE SGTE SIGUE

        Button buttonSgt = (Button) rootView.findViewById(R.id.buttonSgt);
        buttonSgt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Terms are checked before the ticket count: with the box ticked but num_tickets
                // still 0 (no response yet, or the last ticket deleted), the empty-tickets toast
                // appears.
                CheckBox checkTerminos = (CheckBox) rootView.findViewById(R.id.checkTerminos);
                if(checkTerminos.isChecked()){
                    if(num_tickets > 0){

                        FragmentSingleCompraPago fragment = new FragmentSingleCompraPago();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Replaces this fragment in frame_container with the payment step; nothing
                        // is added to the back stack.
                        fragmentTransaction.replace(R.id.frame_container, fragment);
                        fragmentTransaction.commit();

                    }else{
                        Toast.makeText(getActivity(), R.string.fragment_compra_alert_vacio_tickets, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getActivity(), R.string.fragment_compra_alert_terminos, Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonSeguro = (Button) rootView.findViewById(R.id.buttonSeguro);
        buttonSeguro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String URL;
                if (activar == null) return;
                try {

                    // A missing "jsonUsuario" yields "", the JSONObject constructor then throws,
                    // and the catch below leaves the request unsent.
                    SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                    String jsonUsuario = prefs.getString("jsonUsuario", "");

                    JSONObject usuarioOb = new JSONObject(jsonUsuario);

                    // activar is "1" or "0" as set by the last detail response, so each click asks
                    // the server to flip the current insurance state.
                    URL = getActivity().getResources().getString(R.string.url_seguro) +
                            "&clienteID=" + usuarioOb.getString("ID") +
                            "&tokenID=" + usuarioOb.getString("TokenID") +
                            "&activar=" + activar ;

                    // The constructor shows the progress overlay before the request starts.
                    setSeguroTask = new SetSeguroTask(URL);
                    setSeguroTask.execute((Void) null);
                }catch (Exception e){ e.printStackTrace(); }
            }
        });

        // A parse failure or a missing key in either stored JSON jumps to the catch, skipping the
        // detail request, so the amounts stay empty.
        try{

            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            String jsonEvento = prefs.getString("jsonSingleEvento", "");
            eventoOb = new JSONObject(jsonEvento);
            TextView textCiudad = (TextView)rootView.findViewById(R.id.textCiudad);
            textCiudad.setText(eventoOb.getString("Ciudad"));
            TextView textDireccion = (TextView)rootView.findViewById(R.id.textDireccion);
            textDireccion.setText(eventoOb.getString("Lugar"));
            TextView textHora = (TextView)rootView.findViewById(R.id.textHora);
            textHora.setText(eventoOb.getString("HoraInicio"));
            TextView textActividad = (TextView)rootView.findViewById(R.id.textActividad);
            textActividad.setText(eventoOb.getString("Nombre"));

            // The same user JSON supplies ID and TokenID for every request this fragment makes.
            String jsonUsuario = prefs.getString("jsonUsuario", "");

            JSONObject usuarioOb = new JSONObject(jsonUsuario);

            String URL = getActivity().getResources().getString(R.string.url_detalla_compra) +
                    "&clienteID=" + usuarioOb.getString("ID") +
                    "&tokenID=" + usuarioOb.getString("TokenID");

            // Unlike the other two tasks, this one does not show the progress overlay, though its
            // callbacks hide it.
            detalleTask = new DetalleTask(URL);
            detalleTask.execute((Void) null);

        }catch (Exception e){ e.printStackTrace(); }

        return rootView;
    }


    /**
     * Called after a successful delete or insurance change; at num_tickets 0, for example after
     * deleting the only ticket (1 becomes 0), it hides layDetalle and sends no request, so the
     * amounts keep their previous values.
     */
    private void drawDetalle(){
        try{
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layDetalle);
            if(num_tickets==0){
                layout.setVisibility(View.GONE);
            }else{
                layout.setVisibility(View.VISIBLE);

                SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                String jsonUsuario = prefs.getString("jsonUsuario", "");

                JSONObject usuarioOb = new JSONObject(jsonUsuario);

                String URL = getActivity().getResources().getString(R.string.url_detalla_compra) +
                        "&clienteID=" + usuarioOb.getString("ID") +
                        "&tokenID=" + usuarioOb.getString("TokenID");

                // Replaces detalleTask without checking whether an earlier one is still running.
                detalleTask = new DetalleTask(URL);
                detalleTask.execute((Void) null);
            }
        }catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * Fetches the order detail and hands it to the UI thread as a JSON string.
     */
    public class DetalleTask extends AsyncTask<Void, Void, String> {

        private final String URL;
        DetalleTask(String url) { URL = url; }

        @Override
        protected String doInBackground(Void... params) {

            // Starts as an empty object, so a failed fetch returns "{}" instead of null;
            // onPostExecute then fails on the DetalleCompra lookup and leaves the views as they
            // were.
            JSONObject json = new JSONObject();
            try{
                JSONParser jParser = new JSONParser();
                // the session token is masked before logging
                Log.i("URL", URL.replaceAll("tokenID=[^&]*", "tokenID=***"));
                json = jParser.getJSONFromUrl(URL);
                Log.i("RESPONSE",json.toString());
            }catch(Exception e){
                e.printStackTrace();
            }
            return  json.toString();
        }

        @Override
        protected void onPostExecute(final String response) {
            // If the fragment is no longer attached the result is dropped and detalleTask is not
            // cleared.
            if (isAdded()){
                detalleTask = null;
                showProgress(false);
                try{

                    JSONObject obj = new JSONObject(response);
                    // Set before the amounts are read, so the count still updates if a later key
                    // is missing.
                    num_tickets = obj.getJSONArray("DetalleCompra").length();

                    textSubtotal.setText("$"+obj.getString("Subtotal"));
                    textDescuento.setText("$"+obj.getString("Descuento"));
                    textEnvio.setText("$"+obj.getString("ValorEnvio"));
                    textSeguro.setText("$"+obj.getString("TicketSeguro"));
                    textTotal.setText("$"+obj.getString("Total"));

                    // Exact string match: "0.00" means insurance is off, so activar becomes "1"
                    // and the button offers activation; any other value, such as "2.50" or even
                    // "0", gives "0" and offers deactivation.
                    activar = obj.getString("TicketSeguro").equals("0.00")? "1":"0";
                    buttonSeguro.setText( obj.getString("TicketSeguro").equals("0.00")? "Activar ticket seguro":"Desactivar ticket seguro");

                    // Layout manager and a new adapter are set on every response, replacing the
                    // previous list.
                    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                    recyclerView.setHasFixedSize(true);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(mLayoutManager);

                    AdapterCompraDetalle adapter = new AdapterCompraDetalle(
                            getActivity(),
                            obj.getJSONArray("DetalleCompra")
                    );
                    recyclerView.setAdapter(adapter);

                }catch (Exception e) { e.printStackTrace(); }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the reference and hides the overlay whether or not the fragment
            // is attached.
            detalleTask = null;
            showProgress(false);
        }
    }

    /**
     * Asks for confirmation and then deletes one ticket; response is a JSON string that must carry
     * ActLocID, Fila and Asiento, and ActLocID is matched against the locality IDs in eventoOb.
     */
    public void deleteTicket(final String response){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.fragment_single_evento_alert_eliminar_asientos)
                .setCancelable(false)
                .setPositiveButton(R.string.afirmacion,new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        try {

                            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                            String jsonUsuario = prefs.getString("jsonUsuario", "");

                            JSONObject jsonOb = new JSONObject(response);
                            JSONObject usuario = new JSONObject(jsonUsuario);
                            JSONObject localidad = new JSONObject();
                            boolean cambiarlocalidad = false;
                            // Searches every function's localities; the inner break stops at the
                            // first matching ID and cambiarlocalidad stops the outer loop as well.
                            for(int i=0; i<eventoOb.getJSONArray("Funciones").length(); i++){
                                for(int j=0; j<eventoOb.getJSONArray("Funciones").getJSONObject(i).getJSONArray("Localidades").length(); j++){
                                    if(eventoOb.getJSONArray("Funciones").getJSONObject(i).getJSONArray("Localidades").getJSONObject(j).getString("ID").equals(jsonOb.getString("ActLocID"))){
                                        localidad = eventoOb.getJSONArray("Funciones").getJSONObject(i).getJSONArray("Localidades").getJSONObject(j);
                                        cambiarlocalidad = true;
                                        break;
                                    }
                                }
                                if(cambiarlocalidad) break;
                            } //ACA ES DONDE EVALUARIA LO DEL PREASIGNADO
                            // With no match localidad is still the empty object built above, so it
                            // lacks "Preasignada" and the error toast is shown; a match without
                            // that key ends the same way.
                            if(localidad.has("Preasignada")){
                                String preasignada = localidad.getString("Preasignada");

                                // Each request removes exactly one seat, identified by row and
                                // seat together with the locality.
                                String URL = getActivity().getResources().getString(R.string.url_eliminar_asientos) +
                                        "&usuarioID=" + usuario.getString("ID") +
                                        "&tokenID=" + usuario.getString("TokenID") +
                                        "&actLocID=" + jsonOb.getString("ActLocID") +
                                        "&cantidad=1" +
                                        "&preasignada=" + preasignada +
                                        "&fila=" + jsonOb.getString("Fila") +
                                        "&asiento=" + jsonOb.getString("Asiento");

                                // The connection is checked only after confirmation and the
                                // locality search.
                                ConnectionDetector cd = new ConnectionDetector(getActivity());
                                if(!cd.isConnectingToInternet()){
                                    Toast.makeText(getActivity(), R.string.no_conexion, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // A confirmation made while a delete is still running is ignored
                                // without a message.
                                if(eliminarTask == null){
                                    eliminarTask = new EliminarTask(URL);
                                    eliminarTask.execute((Void) null);
                                }

                            }else{
                                Toast.makeText(getActivity(), R.string.fragment_compra_alert_error, Toast.LENGTH_LONG).show();
                            }

                        }catch (Exception e){ e.printStackTrace(); }
                    }
                })
                .setNegativeButton(R.string.negacion,new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * On API 13 and up both views fade; visibility is set at once and again when the animation
     * ends, so the final state is right even if the animation does not run. Older versions only
     * toggle visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
            mContentView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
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
     * Confirms leaving the order; on yes it opens FragmentSingleEvento for the stored event with
     * EXTRA1 set to idEvento and EXTRA2 to "0", replacing this fragment.
     */
    public void backPressed() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.fragment_compra_alert_salir)
                .setCancelable(false)
                .setPositiveButton(R.string.afirmacion,new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        try {

                            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                            String jsonEvento = prefs.getString("jsonSingleEvento", "");

                            // Parsed again from preferences into a local that hides the field of
                            // the same name.
                            JSONObject eventoOb = new JSONObject(jsonEvento);

                            FragmentSingleEvento fragment = new FragmentSingleEvento();
                            Bundle bundle = new Bundle();
                            bundle.putString("EXTRA1", eventoOb.getString("idEvento"));
                            bundle.putString("EXTRA2", "0");
                            fragment.setArguments(bundle);

                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container, fragment);
                            fragmentTransaction.commit();

                        }catch (Exception e) {e.printStackTrace();}
                    }
                })
                .setNegativeButton(R.string.negacion,new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }



    /**
     * Sends one seat-removal request; success is written in doInBackground and read in
     * onPostExecute.
     */
    public class EliminarTask extends AsyncTask<Void, Void, String> {

        private final String URL;
        private boolean success = false;
        /**
         * Built on the UI thread inside the dialog's click handler, so the overlay is shown from
         * there.
         */
        EliminarTask(String url) { URL = url; showProgress(true); }

        @Override
        protected String doInBackground(Void... params) {

            JSONObject json = new JSONObject();
            try{

                JSONParser jParser = new JSONParser();
                // the session token is masked before logging
                Log.i("URL", URL.replaceAll("tokenID=[^&]*", "tokenID=***"));
                json = jParser.getJSONFromUrl(URL);
                Log.i("RESPONSE",json.toString());

                // Only the string "true" counts as success; a missing "Response" key throws and
                // leaves success false.
                if(json.getString("Response").equals("true")){
                    success = true;
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            return  json.toString();
        }

        @Override
        protected void onPostExecute(final String response) {

            if (isAdded()){

                eliminarTask = null;
                showProgress(false);

                try{

                    if(success){

                        // The count is lowered locally rather than reread first: with 3 tickets it
                        // becomes 2 and drawDetalle requests fresh amounts, with 1 it becomes 0
                        // and the list is hidden.
                        num_tickets--;

                        Toast.makeText(getActivity(), R.string.fragment_single_evento_alert_eliminar_success, Toast.LENGTH_LONG).show();
                        drawDetalle();

                    }else{

                        Toast.makeText(getActivity(), R.string.fragment_compra_alert_error, Toast.LENGTH_SHORT).show();

                    }

                }catch (Exception e) { e.printStackTrace(); }
            }
        }

        @Override
        protected void onCancelled() {
            eliminarTask = null;
            showProgress(false);
        }
    }

    /**
     * Sends the insurance toggle request built from activar and reports the result the same way as
     * EliminarTask.
     */
    public class SetSeguroTask extends AsyncTask<Void, Void, String> {

        private final String URL;
        private boolean success = false;
        SetSeguroTask(String url) { URL = url; showProgress(true); }

        @Override
        protected String doInBackground(Void... params) {

            JSONObject json = new JSONObject();
            try{

                JSONParser jParser = new JSONParser();
                // the session token is masked before logging
                Log.i("URL", URL.replaceAll("tokenID=[^&]*", "tokenID=***"));
                json = jParser.getJSONFromUrl(URL);
                Log.i("RESPONSE",json.toString());

                // Same rule as for deletes: success only when "Response" is exactly "true".
                if(json.getString("Response").equals("true")){
                    success = true;
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            return  json.toString();
        }

        @Override
        protected void onPostExecute(final String response) {
            if (isAdded()){

                setSeguroTask = null;
                showProgress(false);

                try{
                    if(success){
                        Toast.makeText(getActivity(), R.string.fragment_compra_alert_success, Toast.LENGTH_LONG).show();
                        // Requests the detail again so the amounts, activar and the button label
                        // reflect the new insurance state, unless num_tickets is 0.
                        drawDetalle();
                    }else{
                        Toast.makeText(getActivity(), R.string.fragment_compra_alert_error, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) { e.printStackTrace(); }
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared here too, so a cancelled request does not leave a stale reference.
            setSeguroTask = null;
            showProgress(false);
        }
    }



}
