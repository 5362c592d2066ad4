package com.valdavio.ticketshow.ticketshow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
            return rootView;
        }

        new PuntosTask(getActivity().getResources().getString(R.string.url_puntos)).execute((Void) null);

        return rootView;
    }

    public class PuntosTask extends AsyncTask<Void, Void, String> {

        private final String URL;
        PuntosTask(String url) { URL = url; showProgress(true); }

        @Override
        protected String doInBackground(Void... params) {

            JSONObject json = new JSONObject();
            try{
                JSONParser jParser = new JSONParser();
                Log.i("URL", URL);
                json = jParser.getJSONFromUrl(URL);
                Log.i("RESPONSE",json.toString());
            }catch(Exception e){
                e.printStackTrace();
            }
            return  json.toString();
        }

        @Override
        protected void onPostExecute(final String response) {
            if (isAdded()){
                showProgress(false);
                try{
                    PaginasAdapter paginas = new PaginasAdapter();
                    Map<String, JSONArray> grupos = PaginasAdapter.agrupar(new JSONObject(response).getJSONArray("Puntos"), "Ciudad");
                    for(Map.Entry<String, JSONArray> grupo : grupos.entrySet()){
                        RecyclerView recyclerView = new RecyclerView(getActivity());
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        // rootView is where the adapter's Snackbar attaches.
                        recyclerView.setAdapter(new AdapterPuntos(getActivity(), rootView, grupo.getValue()));
                        paginas.agregar(grupo.getKey(), recyclerView);
                    }
                    ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
                    pager.setAdapter(paginas);
                    ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(pager);
                }catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
