package com.valdavio.ticketshow.ticketshow.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One localidad of a function, read from the event's JSON. raw keeps that JSON as text, which
 * the plus and minus buttons hand on.
 */
public class Localidad {

    private String nombre, descripcion, valor, num, raw;

    public Localidad(JSONObject jo) throws JSONException {
        nombre = jo.getString("LocalidadNombre");
        descripcion = jo.getString("Descripcion");
        valor = jo.getString("Valor");
        num = jo.getString("num");
        raw = jo.toString();
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getValor() {
        return valor;
    }

    public String getNum() {
        return num;
    }

    public String getRaw() {
        return raw;
    }
}
