package com.valdavio.ticketshow.ticketshow;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an HTTP GET and parses the answer's body as one JSON object. Any failure is thrown to the
 * caller, which never gets null.
 */
public class JSONParser {

    public JSONObject getJSONFromUrl(String url) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setConnectTimeout(15000);
        conexion.setReadTimeout(15000);
        try {
            InputStream in = conexion.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int leidos;
            while ((leidos = in.read(buffer)) != -1) {
                out.write(buffer, 0, leidos);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            conexion.disconnect();
        }
    }
}
