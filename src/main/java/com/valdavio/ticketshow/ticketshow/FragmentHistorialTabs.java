package com.valdavio.ticketshow.ticketshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
        if(!cd.isConnectingToInternet()){
            Toast.makeText(getActivity(), R.string.no_conexion, Toast.LENGTH_LONG).show();
            return rootView;
        }

        try{
            SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            JSONObject usuarioOb = new JSONObject(prefs.getString("jsonUsuario", ""));

            String URL = getActivity().getResources().getString(R.string.url_historial) +
                    "&clienteID=" + usuarioOb.getString("ID") +
                    "&tokenID=" + usuarioOb.getString("TokenID");

            showProgress(true);
            new HistorialTask(URL).execute((Void) null);
        }catch (Exception e){ e.printStackTrace(); }

        return rootView;
    }

    public class HistorialTask extends AsyncTask<Void, Void, String> {

        private final String URL;
        HistorialTask(String url) { URL = url; }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try{
                JSONParser jParser = new JSONParser();
                Log.i("URL", URL.replaceAll("tokenID=[^&]*", "tokenID=***"));
                json = jParser.getJSONFromUrl(URL);
                Log.i("RESPONSE",json.toString());
            }catch(Exception e){
                e.printStackTrace();
            }
            return json.toString();
        }

        @Override
        protected void onPostExecute(final String response) {
            if (isAdded()){
                showProgress(false);
                try{
                    JSONArray compras = new JSONObject(response).getJSONArray("Compras");

                    PaginasAdapter paginas = new PaginasAdapter();
                    for (Map.Entry<String, JSONArray> grupo : PaginasAdapter.agrupar(compras, "CompraCabecera", "Tipo").entrySet()) {
                        RecyclerView recyclerView = new RecyclerView(getActivity());
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        recyclerView.setAdapter(new AdapterHistorial(getActivity(), rootView, grupo.getValue()));
                        paginas.agregar(grupo.getKey(), recyclerView);
                    }

                    ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
                    pager.setAdapter(paginas);
                    ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(pager);

                }catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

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
     * PrincipalActivity.onBackPressed calls this: the profile replaces the history.
     */
    public void backPressed() {
        FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
        fragTrans.replace(R.id.frame_container, new FragmentPerfil());
        fragTrans.commit();
    }
}
