/*
 * Builds the home tabs from an events JSON taken from the local cache or, when that is empty and
 * the device is online, from the server. drawEventos groups the Eventos array by TipoEvento, makes
 * one FragmentEventos per group with its events as EXTRA1, and fills the paginas and titulos lists
 * that the pager adapter reads by position. Search text from the activity reaches every page
 * through updateWithSearch.
 */
package com.valdavio.ticketshow.ticketshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Home: one tab per TipoEvento, each a FragmentEventos. The events JSON is cached in prefs
 * "jsonstrong" and only downloaded when that is empty.
 */
public class FragmentEventosTabs extends Fragment {

    private View mProgressView, mContentView;
    /**
     * Parallel with titulos: the page at index i is labelled by titulos at index i.
     */
    private final List<FragmentEventos> paginas = new ArrayList<>();
    private final List<String> titulos = new ArrayList<>();

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_eventos_title));
        ((PrincipalActivity)getActivity()).showSearch(true);

        mProgressView = rootView.findViewById(R.id.login_progress);
        mContentView = rootView.findViewById(R.id.scrollView);

        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        String jsonEventos = prefs.getString("jsonstrong", "");

        // The cached answer is shown online or offline; only an empty cache needs the server.
        if(!jsonEventos.equals("")){
            drawEventos(jsonEventos);
        }else if(new ConnectionDetector(getActivity()).isConnectingToInternet()){
            // The spinner replaces the content until respuesta runs, and ConsultaTask skips
            // respuesta if this fragment is no longer added.
            showProgress(true);
            new ConsultaTask(this, getActivity().getResources().getString(R.string.url_eventos)) {
                @Override
                protected void respuesta(JSONObject json) throws Exception {
                    showProgress(false);
                    // Only an answer that holds Eventos is cached, so a failed request is retried
                    // next time.
                    if(json.has("Eventos")){
                        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the cache is on disk before the tabs are
                        // drawn.
                        prefs.edit().putString("jsonstrong", json.toString()).commit();
                        drawEventos(json.toString());
                    }
                }
            }.execute((Void) null);
        }else{
            // Offline with no cache, only the message is shown and the pager gets no adapter.
            Toast.makeText(getActivity(), R.string.no_conexion, Toast.LENGTH_LONG).show();
        }

        return rootView;
    }

    private void drawEventos(String response){
        try{
            // Each map entry becomes one tab, in the map's iteration order; a response without
            // Eventos throws here and no tab is built.
            Map<String, JSONArray> grupos = PaginasAdapter.agrupar(new JSONObject(response).getJSONArray("Eventos"), "TipoEvento");
            for(Map.Entry<String, JSONArray> grupo : grupos.entrySet()){
                FragmentEventos fragment = new FragmentEventos();
                Bundle bundle = new Bundle();
                // The group travels as JSON text because a Bundle cannot hold a JSONArray.
                bundle.putString("EXTRA1", grupo.getValue().toString());
                fragment.setArguments(bundle);
                paginas.add(fragment);
                titulos.add(grupo.getKey());
            }

            ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
            // The child manager keeps the pages inside this fragment.
            pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) { return paginas.get(position); }

                @Override
                public int getCount() { return paginas.size(); }

                @Override
                public CharSequence getPageTitle(int position) { return titulos.get(position); }
            });
            ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(pager);

        }catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Called by PrincipalActivity as the search text changes: every page keeps the events whose
     * Nombre contains text.
     */
    public void updateWithSearch(String text) {
        for(FragmentEventos fragment : paginas){
            // Pages whose views are not created yet store the text and apply it later.
            fragment.updateWithSearch(text);
        }
    }

    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
