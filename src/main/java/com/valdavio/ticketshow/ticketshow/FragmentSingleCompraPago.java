/*
 * Shows the payment step: it loads a server page into a WebView with JavaScript enabled, passing
 * the stored user's ID and token as query parameters. The progress overlay is shown at once and
 * hidden after a fixed six-second delay, not when the page finishes loading.
 */
package com.valdavio.ticketshow.ticketshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSingleCompraPago extends Fragment {

    private View mProgressView, mContentView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_comprar_pago, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_compra_title_pago));

        mProgressView = rootView.findViewById(R.id.login_progress);
        mContentView = rootView.findViewById(R.id.scrollView);

        // Without a connection only the exit dialog is shown and nothing is loaded.
        ConnectionDetector cd = new ConnectionDetector(getActivity());
        if(!cd.isConnectingToInternet()){

            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(R.string.no_conexion)
                    .setCancelable(false)
                    .setPositiveButton(R.string.salir_no_conexion, new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
            final AlertDialog alertDialog = alert.create();
            alertDialog.show();

            return rootView;
        }

        // Shown before loading; the delayed Runnable below is the only code here that hides it
        // again.
        showProgress(true);

        WebView simpleWebView = (WebView) rootView.findViewById(R.id.textCompra);
        // A plain WebViewClient keeps links that the page opens inside this WebView instead of
        // handing them to another app.
        simpleWebView.setWebViewClient(new WebViewClient());

        SharedPreferences prefs = getActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        String jsonUsuario = prefs.getString("jsonUsuario", "");
        String usuarioID;
        String tokenID;

        // If the user JSON is missing or lacks a key, no URL is loaded, yet the overlay is still
        // hidden after the delay, leaving an empty WebView.
        try {

            JSONObject usuarioOb = new JSONObject(jsonUsuario);
            usuarioID = usuarioOb.getString("ID");
            tokenID = usuarioOb.getString("TokenID");

            simpleWebView.getSettings().setJavaScriptEnabled(true);

            // The query string starts with "?" here, whereas the detail screen appends its
            // parameters with "&".
            String URL = getActivity().getResources().getString(R.string.url_iframe)+"?usuarioID="+usuarioID+"&tokenID="+tokenID;

            // the session token is masked before logging
            Log.i("ULRCOMPRE", URL.replaceAll("tokenID=[^&]*", "tokenID=***"));


            simpleWebView.loadUrl(URL);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // 6000 ms after creation; the isAdded check makes the callback do nothing once the
        // fragment has been detached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    showProgress(false);
                }
            }
        }, 6000);

        return rootView;
    }






    /**
     * Same fade logic as the detail screen: visibility is set immediately and again at animation
     * end, and API levels below 13 only toggle visibility.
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



}
