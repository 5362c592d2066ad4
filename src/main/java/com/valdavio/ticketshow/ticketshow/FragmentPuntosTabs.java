/*
 * Downloads the points of sale and shows them in tabs, one AdapterPuntos list per Ciudad.
 * PaginasAdapter.agrupar groups the Puntos array and agregar turns each group into a page. Once
 * the loop ends, mostrar attaches all pages to the pager and the tab strip.
 */
package com.valdavio.ticketshow.ticketshow;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterPuntos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Points of sale from url_puntos, one tab per Ciudad.
 */
public class FragmentPuntosTabs extends Fragment {

    private View mProgressView, mContentView;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_puntos_title));
        ((PrincipalActivity)getActivity()).showSearch(false);

        mProgressView = rootView.findViewById(R.id.login_progress);
        mContentView = rootView.findViewById(R.id.scrollView);

        if(!new ConnectionDetector(getActivity()).isConnectingToInternet()){
            Toast.makeText(getActivity(), R.string.no_conexion, Toast.LENGTH_LONG).show();
            // Offline, only the message is shown and the pager gets no pages.
            return rootView;
        }

        // The spinner covers the content until respuesta runs, which happens only while this
        // fragment is still added.
        showProgress(true);
        new ConsultaTask(this, getActivity().getResources().getString(R.string.url_puntos)) {
            @Override
            protected void respuesta(JSONObject json) throws Exception {
                // Hidden before parsing, so a failed request, which arrives as {} and throws at
                // getJSONArray, does not leave the spinner on.
                showProgress(false);
                PaginasAdapter paginas = new PaginasAdapter();
                for(Map.Entry<String, JSONArray> grupo : PaginasAdapter.agrupar(json.getJSONArray("Puntos"), "Ciudad").entrySet()){
                    // rootView is where the adapter's Snackbar attaches.
                    paginas.agregar(getActivity(), grupo.getKey(), new AdapterPuntos(getActivity(), rootView, grupo.getValue()));
                }
                paginas.mostrar((ViewPager) rootView.findViewById(R.id.pager), (TabLayout) rootView.findViewById(R.id.tabs));
            }
        }.execute((Void) null);

        return rootView;
    }

    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
