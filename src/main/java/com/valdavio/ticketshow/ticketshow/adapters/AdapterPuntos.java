/*
 * Lists points of service as cards showing "Nombre", "Descripcion" and the "Horario1" schedule
 * from each JSON element. A map icon appears only when both "Latitud" and "Longuitud" differ from
 * the string "0". Tapping it builds a geo: URI from them and starts a view intent limited to one
 * maps package. When no activity on the device handles that intent, a snackbar appears on rootView
 * instead.
 */
package com.valdavio.ticketshow.ticketshow.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterPuntos extends RecyclerView.Adapter<AdapterPuntos.ViewHolder> {

    JSONArray values;
    /**
     * Anchor view for the snackbar shown when no map activity resolves.
     */
    View rootView;

    /**
     * Supplies the package manager for the resolve check, starts the map activity and provides the
     * log strings.
     */
    Context contexto;

    public AdapterPuntos(Context contexto, View rootView, JSONArray values){
        this.contexto = contexto;
        this.values = values;
        this.rootView = rootView;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textNombre;
        TextView textDireccion;
        TextView textHorario;
        ImageView imageMapa;

        public ViewHolder(View v) {
            super(v);

            textNombre = (TextView) v.findViewById(R.id.textNombre);
            textDireccion = (TextView) v.findViewById(R.id.textDireccion);
            textHorario = (TextView) v.findViewById(R.id.textHorario);
            imageMapa = (ImageView) v.findViewById(R.id.imageMapa);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AdapterPuntos.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_punto, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {

            final JSONObject temp = values.getJSONObject(position);
            holder.textNombre.setText(temp.getString("Nombre"));
            holder.textDireccion.setText(temp.getString("Descripcion"));
            // Only the first schedule field is shown.
            holder.textHorario.setText(temp.getString("Horario1"));
            // The test is textual: "0.0" or an empty string still counts as a coordinate and shows
            // the icon, while exactly "0" on either axis hides it.
            if (!temp.getString("Latitud").equals("0") && !temp.getString("Longuitud").equals("0")) {
                holder.imageMapa.setVisibility(View.VISIBLE);
                holder.imageMapa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!temp.getString("Latitud").equals("0") && !temp.getString("Longuitud").equals("0")) {
                                // For Latitud "1.5" and Longuitud "-2.25" the URI is
                                // "geo:1.5,-2.25".
                                Uri gmmIntentUri = Uri.parse("geo:" + temp.getString("Latitud") + "," + temp.getString("Longuitud"));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                // Limiting the intent to one package makes resolveActivity return
                                // null when that app is missing, so the else branch runs instead
                                // of startActivity throwing.
                                mapIntent.setPackage("com.google.android.apps.maps");
                                if (mapIntent.resolveActivity(contexto.getPackageManager()) != null) {
                                    contexto.startActivity(mapIntent);
                                } else {
                                    Snackbar.make(rootView, R.string.fragment_puntos_alert_nomapa, Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(contexto.getResources().getString(R.string.app_name), contexto.getResources().getString(R.string.error_tag), e);
                        }
                    }
                });
            } else {
                // Recycled holders that showed the icon for an earlier item get it hidden again
                // here.
                holder.imageMapa.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Tags the log with the app name and a fixed error string; fields set before the
            // failure stay on the card.
            Log.e(contexto.getResources().getString(R.string.app_name), contexto.getResources().getString(R.string.error_tag), e);
        }
    }

    @Override
    public int getItemCount()
    {
        return values.length();
    }

}
