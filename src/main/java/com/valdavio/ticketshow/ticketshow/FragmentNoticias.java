/*
 * Shows the news list from the server in a RecyclerView. The adapter is created with an empty
 * array before any request, so the list exists offline or while loading. The answer's Noticias
 * array later replaces its contents through updateList.
 */
package com.valdavio.ticketshow.ticketshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterNoticias;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * News list from url_noticias. A card opens FragmentSingleNoticia.
 */
public class FragmentNoticias extends Fragment {

    private AdapterNoticias adapter;
    private View mProgressView, mContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lista, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_noticias_title));
        ((PrincipalActivity)getActivity()).showSearch(false);

        mProgressView = rootView.findViewById(R.id.login_progress);
        // The RecyclerView itself is the content that showProgress hides behind the spinner.
        mContentView = rootView.findViewById(R.id.recycler_view);

        RecyclerView recyclerView = (RecyclerView) mContentView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AdapterNoticias(getActivity(), new JSONArray(),
                getActivity().getWindowManager().getDefaultDisplay().getWidth());
        recyclerView.setAdapter(adapter);

        if(!new ConnectionDetector(getActivity()).isConnectingToInternet()){
            Toast.makeText(getActivity(), R.string.no_conexion, Toast.LENGTH_LONG).show();
            // Offline, the empty list stays and no request is made.
            return rootView;
        }

        showProgress(true);
        new ConsultaTask(this, getActivity().getResources().getString(R.string.url_noticias)) {
            @Override
            protected void respuesta(JSONObject json) throws Exception {
                showProgress(false);
                // A failed request arrives as {}; getJSONArray throws, ConsultaTask logs it, and
                // the list stays empty with the spinner already hidden.
                adapter.updateList(json.getJSONArray("Noticias"));
            }
        }.execute((Void) null);

        return rootView;
    }

    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
