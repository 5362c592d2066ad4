/*
 * Shows one event and its localidades and, with a session, the user's reserved tickets; it lets
 * the user add or remove seats before moving on to the purchase. cargar builds the event request,
 * adding session parameters when a user is stored, and once that request has started it also asks
 * for the tickets. Both requests go through enviar, which runs a ConsultaTask and routes the
 * answer by tipo. mostrarEvento keeps the event in eventoOb, fills the header and picks
 * AdapterFunciones or AdapterLocalidades. Seat changes from processLocalidad and deleteTicket
 * reload both lists through cargar when the server answers Response "true", and num_tickets
 * decides whether Comprar can go on.
 */
package com.valdavio.ticketshow.ticketshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valdavio.ticketshow.ticketshow.adapters.AdapterCompraDetalle;
import com.valdavio.ticketshow.ticketshow.adapters.AdapterFunciones;
import com.valdavio.ticketshow.ticketshow.adapters.AdapterLocalidades;
import com.valdavio.ticketshow.ticketshow.classes.Funcion;
import com.valdavio.ticketshow.ticketshow.classes.Localidad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One event (EXTRA1 = its ID): data, localidades with plus and minus, the user's tickets and the
 * way into the purchase. The event's answer is stored as "jsonSingleEvento" for the purchase
 * screens.
 */
public class FragmentSingleEvento extends Fragment {

    /**
     * Request kinds for enviar. EVENTO and DETALLE each have their own handling, while ASIENTOS
     * and ELIMINAR share the Response check and differ only in ELIMINAR's success toast.
     */
    private static final int EVENTO = 0, DETALLE = 1, ASIENTOS = 2, ELIMINAR = 3;

    private View rootView, mProgressView, mContentView;
    /**
     * The session's user, null without one.
     */
    private JSONObject usuario;
    /**
     * The last event answer. deleteTicket searches its Funciones for a ticket's Preasignada, so it
     * is null until the first event answer arrives.
     */
    private JSONObject eventoOb;
    /**
     * The Funcion groups while the event has several, kept across reloads.
     */
    private List<Funcion> grupos;
    /**
     * Large photo URL. It stays null until the event loads, and the image click opens ActivityZoom
     * only once it is set.
     */
    private String urlFoto;
    /**
     * Length of the last DetalleCompra answer. It stays 0 until a ticket answer arrives, and while
     * it is 0 Comprar only shows the empty-tickets toast.
     */
    private int num_tickets = 0;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_single_evento, container, false);

        ((PrincipalActivity)getActivity()).showSearch(false);

        mProgressView = rootView.findViewById(R.id.login_progress);
        mContentView = rootView.findViewById(R.id.scrollView);

        // Missing or failed photos show placeholder3, and RGB_565 uses two bytes per pixel instead
        // of ARGB_8888's four.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.placeholder3)
                .showImageOnFail(R.drawable.placeholder3)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ((RecyclerView) rootView.findViewById(R.id.recycler_view)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) rootView.findViewById(R.id.recycler_tickets)).setLayoutManager(new LinearLayoutManager(getActivity()));

        // Any failure to read or parse the stored user leaves usuario null, which the rest of the
        // fragment treats as having no session.
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            usuario = new JSONObject(prefs.getString("jsonUsuario", ""));
        } catch (Exception e) {
            usuario = null;     //sin sesion
        }

        rootView.findViewById(R.id.imageEvento).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (urlFoto != null) {
                    Intent i = new Intent(getActivity(), ActivityZoom.class);
                    i.putExtra("EXTRA1", urlFoto);
                    startActivity(i);
                }
            }
        });

        rootView.findViewById(R.id.buttonComprar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The order of the checks matters: without a session the user goes to login, and
                // only with one does num_tickets choose between the purchase data screen and the
                // toast.
                if (usuario == null) {
                    abrir(new FragmentLogin());
                } else if (num_tickets > 0) {
                    abrir(new FragmentSingleCompraDatos());
                } else {
                    Toast.makeText(getActivity(), R.string.fragment_compra_alert_vacio_tickets, Toast.LENGTH_LONG).show();
                }
            }
        });

        cargar();

        return rootView;
    }

    /**
     * Uses replace with no back stack entry, so this fragment is dropped from frame_container.
     */
    private void abrir(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    /**
     * Builds the session part of a query. For example, idKey "usuarioID" with ID 7 and TokenID abc
     * gives "&usuarioID=7&tokenID=abc". Callers must first check that usuario is not null, and it
     * throws if either key is missing.
     */
    private String sesion(String idKey) throws Exception {
        return "&" + idKey + "=" + usuario.getString("ID") + "&tokenID=" + usuario.getString("TokenID");
    }

    /**
     * Loads the event and, with a session, the user's tickets.
     */
    private void cargar() {
        try {
            // The event id comes from the EXTRA1 argument, so whoever opens this fragment must set
            // its arguments.
            String URL = getActivity().getResources().getString(R.string.url_evento) + "&id=" + getArguments().getString("EXTRA1");
            if (usuario != null) {
                URL += sesion("usuarioID");
            }
            // enviar returns true once the request is started, not once it is answered, so the
            // tickets request runs alongside the event request. When offline, the first call shows
            // a toast and the second one is skipped.
            if (enviar(URL, EVENTO) && usuario != null) {
                enviar(getActivity().getResources().getString(R.string.url_detalla_compra) + sesion("clienteID"), DETALLE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * One request of the given tipo: the event, the user's tickets, or a change of seats whose
     * success reloads both.
     */
    private boolean enviar(String URL, final int tipo) {
        // Returns false when offline, without touching the progress view; true only means that the
        // task was started.
        ConnectionDetector cd = new ConnectionDetector(getActivity());
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(getActivity(), R.string.no_conexion, Toast.LENGTH_LONG).show();
            return false;
        }
        // With two requests running, progress is hidden by whichever answer comes first.
        showProgress(true);
        new ConsultaTask(this, URL) {
            @Override
            protected void respuesta(JSONObject obj) throws Exception {
                showProgress(false);
                if (tipo == EVENTO) {
                    mostrarEvento(obj);
                } else if (tipo == DETALLE) {
                    // The ticket count is the length of this same array, so the Comprar check
                    // always matches the list shown.
                    num_tickets = obj.getJSONArray("DetalleCompra").length();
                    ((RecyclerView) rootView.findViewById(R.id.recycler_tickets)).setAdapter(new AdapterCompraDetalle(getActivity(), obj.getJSONArray("DetalleCompra")));
                } else if (obj.optString("Response").equals("true")) {
                    if (tipo == ELIMINAR) {
                        Toast.makeText(getActivity(), R.string.fragment_single_evento_alert_eliminar_success, Toast.LENGTH_LONG).show();
                    }
                    // A successful change reloads both the event and the tickets, so the counts
                    // shown match the server.
                    cargar();
                } else {
                    Toast.makeText(getActivity(), R.string.fragment_compra_alert_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute((Void) null);
        return true;
    }

    /**
     * raw is the localidad's JSON; status "p" adds one ticket, "m" removes its last one.
     */
    public void processLocalidad(String raw, String status) {
        // Without a session, plus and minus lead to login and send nothing.
        if (usuario == null) {
            abrir(new FragmentLogin());
            return;
        }
        try {
            JSONObject localidad = new JSONObject(raw);
            // Each press changes exactly one seat (cantidad=1) of that localidad and passes its
            // Preasignada value along.
            String params = sesion("usuarioID") +
                    "&actLocID=" + localidad.getString("ID") +
                    "&cantidad=1" +
                    "&preasignada=" + localidad.getString("Preasignada");
            if (status.equals("p")) {
                enviar(getActivity().getResources().getString(R.string.url_agregar_asientos) + params, ASIENTOS);
            } else if (Integer.parseInt(localidad.getString("num")) > 0) {
                // Fila and asiento go out empty here, unlike deleteTicket, which names the exact
                // seat.
                enviar(getActivity().getResources().getString(R.string.url_eliminar_asientos) + params + "&fila=&asiento=", ASIENTOS);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Asks for confirmation, then deletes the ticket (raw = its JSON with ActLocID, Fila and
     * Asiento), with Preasignada taken from its localidad in the loaded event.
     */
    public void deleteTicket(final String raw) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.fragment_single_evento_alert_eliminar_asientos)
                .setCancelable(false)
                .setPositiveButton(R.string.afirmacion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            JSONObject jsonOb = new JSONObject(raw);
                            // If no event answer has arrived yet, eventoOb is null; the exception
                            // is caught below and nothing is sent.
                            JSONArray funciones = eventoOb.getJSONArray("Funciones");
                            for (int i = 0; i < funciones.length(); i++) {
                                JSONArray localidades = funciones.getJSONObject(i).getJSONArray("Localidades");
                                for (int j = 0; j < localidades.length(); j++) {
                                    // Compares the ticket's ActLocID with every localidad ID in
                                    // every function; the first match sends the delete.
                                    if (localidades.getJSONObject(j).getString("ID").equals(jsonOb.getString("ActLocID"))) {
                                        enviar(getActivity().getResources().getString(R.string.url_eliminar_asientos) +
                                                sesion("usuarioID") +
                                                "&actLocID=" + jsonOb.getString("ActLocID") +
                                                "&cantidad=1" +
                                                "&preasignada=" + localidades.getJSONObject(j).getString("Preasignada") +
                                                "&fila=" + jsonOb.getString("Fila") +
                                                "&asiento=" + jsonOb.getString("Asiento"), ELIMINAR);
                                        // Returning here skips the error toast below, which is
                                        // shown only when no localidad matched.
                                        return;
                                    }
                                }
                            }
                            Toast.makeText(getActivity(), R.string.fragment_compra_alert_error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                })
                .setNegativeButton(R.string.negacion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Runs on every event answer, including the reloads that follow seat changes.
     */
    private void mostrarEvento(JSONObject evento) throws Exception {
        eventoOb = evento;
        // commit writes synchronously, so the stored event is in place before the purchase screens
        // read it.
        getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putString("jsonSingleEvento", evento.toString()).commit();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(evento.getString("Nombre"));
        ((TextView)rootView.findViewById(R.id.textLugar)).setText(evento.getString("Lugar"));
        ((TextView)rootView.findViewById(R.id.textCiudad)).setText(evento.getString("Ciudad"));
        ((TextView)rootView.findViewById(R.id.textFecha)).setText(evento.getString("Fecha"));
        ((TextView)rootView.findViewById(R.id.textHora)).setText(evento.getString("HoraInicio"));
        urlFoto = evento.getString("UrlFotoGrande");
        imageLoader.displayImage(urlFoto, (ImageView)rootView.findViewById(R.id.imageEvento), options);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        JSONArray funciones = evento.getJSONArray("Funciones");
        if (funciones.length() > 1) {       //varias funciones: grupos expandibles; al recargar siguen abiertos los que lo estaban
            // grupos is built only on the first multi-function answer. Later answers refill the
            // same Funcion objects by index i, so the functions must come in the same number and
            // order as on the first load.
            boolean nuevo = grupos == null;
            if (nuevo) {
                grupos = new ArrayList<>();
            }
            for (int i = 0; i < funciones.length(); i++) {
                if (nuevo) {
                    grupos.add(new Funcion(funciones.getJSONObject(i).getString("Nombre"), new ArrayList<Localidad>()));
                }
                List<Localidad> items = grupos.get(i).getItems();
                // Cleared before refilling, so a reload replaces the localidades instead of
                // appending to them.
                items.clear();
                JSONArray localidades = funciones.getJSONObject(i).getJSONArray("Localidades");
                for (int j = 0; j < localidades.length(); j++) {
                    items.add(new Localidad(localidades.getJSONObject(j)));
                }
            }
            if (nuevo) {
                recyclerView.setAdapter(new AdapterFunciones(grupos, getActivity()));
            } else {
                // The list still holds the AdapterFunciones built over grupos, so notifying it is
                // enough to show the refilled items.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } else {
            // A single function is shown as a flat list. With no functions at all,
            // getJSONObject(0) throws out of mostrarEvento.
            recyclerView.setAdapter(new AdapterLocalidades(getActivity(), funciones.getJSONObject(0).getJSONArray("Localidades")));
        }
    }

    /**
     * Progress and content swap visibility, so one of them is always GONE.
     */
    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
