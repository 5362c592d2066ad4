/*
 * Downloads the session user's purchases and shows them as tabs of AdapterHistorial lists. The
 * request carries the stored ID and TokenID from prefs "jsonUsuario". The answer's Compras array
 * is grouped by the Tipo inside each CompraCabecera, and PaginasAdapter collects one page per
 * group before attaching them to the pager and tab strip.
 */
package com.valdavio.ticketshow.ticketshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterHistorial;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The session user's purchases, one tab per CompraCabecera.Tipo in order of first appearance.
 */
public class FragmentHistorialTabs extends Fragment {

    private View rootView, mProgressView, mContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_historial_title));
        ((PrincipalActivity)getActivity()).showSearch(false);

        mProgressView = rootView.findViewById(R.id.login_progress);
        mContentView = rootView.findViewById(R.id.scrollView);

        ConnectionDetector cd = new ConnectionDetector(getActivity());
        // Offline the fragment returns its bare layout, with no request and no tabs.
        if(!cd.isConnectingToInternet()){
            Toast.makeText(getActivity(), R.string.no_conexion, Toast.LENGTH_LONG).show();
            return rootView;
        }

        try{
            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            // With no session stored, the default text fails to parse, so the catch ends the load
            // before any request.
            JSONObject usuarioOb = new JSONObject(prefs.getString("jsonUsuario", ""));

            // ID and TokenID are appended unencoded, as stored in the session.
            String URL = getActivity().getResources().getString(R.string.url_historial) +
                    "&clienteID=" + usuarioOb.getString("ID") +
                    "&tokenID=" + usuarioOb.getString("TokenID");

            showProgress(true);
            new ConsultaTask(this, URL) {
                @Override
                protected void respuesta(JSONObject json) throws Exception {
                    showProgress(false);
                    PaginasAdapter paginas = new PaginasAdapter();
                    // agrupar is given a two-key path here, CompraCabecera then Tipo. A failed
                    // request arrives as {}, getJSONArray throws and, with the spinner already
                    // hidden, the screen stays empty.
                    for (Map.Entry<String, JSONArray> grupo : PaginasAdapter.agrupar(json.getJSONArray("Compras"), "CompraCabecera", "Tipo").entrySet()) {
                        // rootView is passed on to each AdapterHistorial along with its group.
                        paginas.agregar(getActivity(), grupo.getKey(), new AdapterHistorial(getActivity(), rootView, grupo.getValue()));
                    }
                    paginas.mostrar((ViewPager) rootView.findViewById(R.id.pager), (TabLayout) rootView.findViewById(R.id.tabs));
                }
            }.execute((Void) null);
        }catch (Exception e){ e.printStackTrace(); }

        return rootView;
    }

    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * PrincipalActivity.onBackPressed calls this: the profile replaces the history.
     */
    public void backPressed() {
        FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
        fragTrans.replace(R.id.frame_container, new FragmentPerfil());
        fragTrans.commit();
    }
}
