/*
 * Lists the events of one group in a RecyclerView and narrows them by a case-insensitive match on
 * Nombre; the tab host forwards search text through updateWithSearch.
 */
package com.valdavio.ticketshow.ticketshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterEventos;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the home tabs: the events of one TipoEvento, given as a JSON array in EXTRA1.
 */
public class FragmentEventos extends Fragment {

    private JSONArray eventos;
    private AdapterEventos adapter;
    /**
     * Kept so that a page whose view is made after the search still shows it filtered.
     */
    private String busqueda = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lista, container, false);

        try{
            eventos = new JSONArray(getArguments().getString("EXTRA1"));

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The display width in pixels goes to the adapter along with the full array.
            adapter = new AdapterEventos(getActivity(), eventos,
                    getActivity().getWindowManager().getDefaultDisplay().getWidth());
            recyclerView.setAdapter(adapter);
            // Applies any search text received before this view existed.
            updateWithSearch(busqueda);

        }catch (Exception e) { e.printStackTrace(); }

        return rootView;
    }

    public void updateWithSearch(String text) {
        busqueda = text;
        if(adapter == null) return;
        try{
            JSONArray filtrados = new JSONArray();
            for(int i=0; i<eventos.length(); i++){
                JSONObject evento = eventos.getJSONObject(i);
                // Empty text matches every event; "rock" keeps "Festival Rock". An event without
                // Nombre throws, and the catch leaves the adapter's previous list in place.
                if(evento.getString("Nombre").toLowerCase().contains(text.toLowerCase())){
                    filtrados.put(evento);
                }
            }
            // The filter always starts from the full eventos array, so deleting characters brings
            // events back.
            adapter.updateList(filtrados);
        }catch (Exception e) { e.printStackTrace(); }
    }
}
