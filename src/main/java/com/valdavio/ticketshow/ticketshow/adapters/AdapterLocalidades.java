/*
 * Shows the seating sections of an event with price and current ticket count, one card per element
 * of a JSON array holding "LocalidadNombre", "Descripcion", "Valor" and "num". The plus and minus
 * buttons do not change the count themselves. They hand the section's full JSON text and "p" or
 * "m" to PrincipalActivity.activateEventoProcess, so the context must be that activity.
 */
package com.valdavio.ticketshow.ticketshow.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.PrincipalActivity;
import com.valdavio.ticketshow.ticketshow.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterLocalidades extends RecyclerView.Adapter<AdapterLocalidades.ViewHolder> {

    JSONArray values;

    /**
     * Cast to PrincipalActivity on every button click, and used for the log strings.
     */
    Context contexto;

    public AdapterLocalidades(Context contexto, JSONArray values){
        this.contexto = contexto;
        this.values = values;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textLocalidad;
        TextView textTipo;
        TextView textPrecio;
        TextView textValue;

        Button buttonPlus;
        Button buttonMinus;

        /**
         * Holds the bound section's JSON text, which both buttons read at click time through their
         * tags.
         */
        TextView textHidden;

        public ViewHolder(View v) {
            super(v);

            textLocalidad = (TextView) v.findViewById(R.id.textLocalidad);
            textTipo = (TextView) v.findViewById(R.id.textTipo);
            textPrecio = (TextView) v.findViewById(R.id.textPrecio);
            textValue = (TextView) v.findViewById(R.id.textValue);

            buttonPlus = (Button)v.findViewById(R.id.buttonPlus);
            buttonMinus = (Button)v.findViewById(R.id.buttonMinus);

            textHidden = (TextView) v.findViewById(R.id.textHidden);
        }
    }

    @Override
    public AdapterLocalidades.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_localidad, parent, false);
        final ViewHolder holder = new ViewHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {

            final JSONObject temp = values.getJSONObject(position);

            holder.textLocalidad.setText(temp.getString("LocalidadNombre"));
            holder.textTipo.setText(temp.getString("Descripcion"));
            // Price shown as received after a "$", so "15" displays as "$15".
            holder.textPrecio.setText("$" + temp.getString("Valor"));

            // getString also returns numeric values as text, so a "num" of 2 displays as "2".
            holder.textValue.setText(temp.getString("num"));

            holder.textHidden.setText(temp.toString());

            // Tagging both buttons with the hidden view lets the listeners read the JSON bound
            // most recently instead of capturing this bind's values.
            holder.buttonPlus.setTag(holder.textHidden);
            holder.buttonMinus.setTag(holder.textHidden);

            holder.buttonPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the hidden TextView set above; the plus button sends its text
                    // with "p".
                    TextView textView = (TextView)v.getTag();
                    String localidad = textView.getText().toString();

                    ((PrincipalActivity)contexto).activateEventoProcess(localidad, "p");
                }
            });

            holder.buttonMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same lookup as the plus handler, but the section is sent with "m".
                    TextView textView = (TextView)v.getTag();
                    String localidad = textView.getText().toString();

                    ((PrincipalActivity)contexto).activateEventoProcess(localidad, "m");
                }
            });

        } catch (Exception e) {
            // Tags the log with the app name and a fixed error string; the card keeps whatever was
            // set before the failure.
            Log.e(contexto.getResources().getString(R.string.app_name), contexto.getResources().getString(R.string.error_tag), e);
        }
    }

    @Override
    public int getItemCount() {
        return values.length();
    }

}
