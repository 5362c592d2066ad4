/*
 * Lists the seats of one purchase, one card per element of a JSON array with "Localidad", "Fila",
 * "Asiento", "Subtotal", "Descuento" and "Total" values. Unless hide_barcode is "1", each card's
 * button opens FragmentBarcode in frame_container. The button passes the seat's JSON as "EXTRA1"
 * and the constructor's data string as "EXTRA2". The context must be a FragmentActivity for that
 * transaction.
 */
package com.valdavio.ticketshow.ticketshow.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.FragmentBarcode;
import com.valdavio.ticketshow.ticketshow.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterHistorialChild extends RecyclerView.Adapter<AdapterHistorialChild.ViewHolder> {

    /**
     * Seat elements read by position in onBindViewHolder; getItemCount returns its length.
     */
    JSONArray values;
    View rootView;

    Context contexto;

    /**
     * Passed unchanged to every barcode fragment as "EXTRA2"; this adapter never parses it.
     */
    String data;
    /**
     * Compared with equals on every bind, so it must not be null; only the exact string "1" hides
     * the barcode buttons.
     */
    String hide_barcode;

    public AdapterHistorialChild(Context contexto, View rootView, JSONArray values, String data, String hide_barcode){
        this.contexto = contexto;
        this.values = values;
        this.rootView = rootView;
        this.data = data;
        this.hide_barcode = hide_barcode;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textLocalidad;
        TextView textFila;
        TextView textAsiento;
        TextView textSubtotal;
        TextView textDescuento;
        TextView textTotal;
        TextView textHidden;

        Button button;

        public ViewHolder(View v) {
            super(v);

            textLocalidad = (TextView) v.findViewById(R.id.textLocalidad);
            textFila = (TextView) v.findViewById(R.id.textFila);
            textAsiento = (TextView) v.findViewById(R.id.textAsiento);
            textSubtotal = (TextView) v.findViewById(R.id.textSubtotal);
            textDescuento = (TextView) v.findViewById(R.id.textDescuento);
            textTotal = (TextView) v.findViewById(R.id.textTotal);
            textHidden = (TextView) v.findViewById(R.id.textHidden);

            button = (Button)v.findViewById(R.id.button);
        }
    }

    @Override
    public AdapterHistorialChild.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_historial_child, parent, false);
        final ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {

            final JSONObject temp = values.getJSONObject(position);
            // Captured per bind so the button listener made below carries this seat's JSON even
            // after the holder is reused for another seat.
            final String hidden = temp.toString();

            holder.textLocalidad.setText(temp.getString("Localidad"));
            holder.textFila.setText(temp.getString("Fila"));
            holder.textAsiento.setText(temp.getString("Asiento"));

            // These amounts are shown as received, without the "$" prefix used in the purchase
            // list.
            holder.textSubtotal.setText(temp.getString("Subtotal"));
            holder.textDescuento.setText(temp.getString("Descuento"));
            holder.textTotal.setText(temp.getString("Total"));

            holder.textHidden.setText(hidden);

            if (hide_barcode.equals("1")) {
                holder.button.setVisibility(View.GONE);
            } else {
                // A new listener is set on each bind, replacing the one attached for the item this
                // holder showed before.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("EXTRA1", hidden);
                        bundle.putString("EXTRA2", data);

                        Fragment newFragment = new FragmentBarcode();
                        newFragment.setArguments(bundle);
                        // The context is cast here, so it must be a FragmentActivity; the barcode
                        // screen replaces the fragment in frame_container without a back-stack
                        // entry.
                        FragmentTransaction transaction = ((FragmentActivity)contexto).getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_container, newFragment);
                        transaction.commit();
                    }
                });
            }

        } catch (Exception e) {
            // Tags the log with the app name and a fixed error string; a failed bind leaves the
            // card partly filled and shows nothing to the user.
            Log.e(contexto.getResources().getString(R.string.app_name), contexto.getResources().getString(R.string.error_tag), e);
        }
    }

    @Override
    public int getItemCount() {
        return values.length();
    }

}
