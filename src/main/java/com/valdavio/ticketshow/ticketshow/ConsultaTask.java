package com.valdavio.ticketshow.ticketshow;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import org.json.JSONObject;

/**
 * One GET of url for a fragment: the answer is handed to respuesta while the fragment is still
 * added ("{}" when the request failed).
 */
public abstract class ConsultaTask extends AsyncTask<Void, Void, String> {

    private final Fragment fragment;
    private final String URL;

    public ConsultaTask(Fragment fragment, String url) { this.fragment = fragment; URL = url; }

    protected abstract void respuesta(JSONObject json) throws Exception;

    @Override
    protected String doInBackground(Void... params) {
        JSONObject json = new JSONObject();
        try{
            json = new JSONParser().getJSONFromUrl(URL);
            Log.i("RESPONSE",json.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    protected void onPostExecute(final String response) {
        if (fragment.isAdded()){
            try{
                respuesta(new JSONObject(response));
            }catch (Exception e) { e.printStackTrace(); }
        }
    }
}
