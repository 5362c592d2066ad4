/*
 * Shows a purchase history as cards, one per element of a JSON array whose items each hold a
 * "CompraCabecera" header object and a "DetalleCompra" detail array. onBindViewHolder copies
 * header fields into the card and picks which amount rows and which delivery or pickup block to
 * show. As its last step it writes the item's whole JSON text into a hidden TextView. The click
 * listener, attached once per holder in onCreateViewHolder, parses that hidden text. It then opens
 * FragmentHistorialChild with it, or shows a toast when the purchase has no details, so the
 * constructor's context must be a FragmentActivity.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.ticketshow.ticketshow.FragmentHistorialChild;
import com.valdavio.ticketshow.ticketshow.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterHistorial extends RecyclerView.Adapter<AdapterHistorial.ViewHolder> {

    /**
     * Read by position in onBindViewHolder and sized by getItemCount; each element must be a
     * JSONObject carrying a "CompraCabecera" object, while "DetalleCompra" is read only on click.
     */
    JSONArray values;
    View rootView;

    /**
     * Used for toasts and log strings, and cast to FragmentActivity when a card is clicked; any
     * other Context type makes that cast throw, and the click handler's catch only prints it.
     */
    Context contexto;

    public AdapterHistorial(Context contexto, View rootView, JSONArray values){
        this.contexto = contexto;
        this.values = values;
        this.rootView = rootView;

    }

    /**
     * Caches every view of one card_historial card so rebinding a recycled card does not repeat
     * the lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textNombre;
        TextView textFecha;
        TextView textFecha2;
        TextView textSubtotal;
        TextView textDescuento;
        TextView textSeguro;
        TextView textSafety;
        TextView textTotal;
        TextView textTipo;

        TextView textRetiroContacto;
        TextView textRetiroIdentificacion;

        TextView textEnvioContacto;
        TextView textEnvioIdentificacion;
        TextView textEnvioCiudad;
        TextView textEnvioDireccion;

        /**
         * Holds the bound item's full JSON text; the click listener reads it from here because the
         * listener is created before any item is bound.
         */
        TextView textHidden;

        LinearLayout laySeguro;
        LinearLayout laySafety;

        LinearLayout layRetiro;
        LinearLayout layEnvio;


        public ViewHolder(View v) {
            super(v);

            textNombre = (TextView) v.findViewById(R.id.textNombre);
            textFecha = (TextView) v.findViewById(R.id.textFecha);
            textFecha2 = (TextView) v.findViewById(R.id.textFecha2);

            textSubtotal = (TextView) v.findViewById(R.id.textSubtotal);
            textDescuento = (TextView) v.findViewById(R.id.textDescuento);
            textSeguro = (TextView) v.findViewById(R.id.textSeguro);
            textSafety = (TextView) v.findViewById(R.id.textSafety);
            textTotal = (TextView) v.findViewById(R.id.textTotal);

            textTipo = (TextView) v.findViewById(R.id.textTipo);

            textRetiroContacto = (TextView) v.findViewById(R.id.textRetiroContacto);
            textRetiroIdentificacion = (TextView) v.findViewById(R.id.textRetiroIdentificacion);

            textEnvioContacto = (TextView) v.findViewById(R.id.textEnvioContacto);
            textEnvioIdentificacion = (TextView) v.findViewById(R.id.textEnvioIdentificacion);
            textEnvioCiudad = (TextView) v.findViewById(R.id.textEnvioCiudad);
            textEnvioDireccion = (TextView) v.findViewById(R.id.textEnvioDireccion);

            textHidden = (TextView) v.findViewById(R.id.textHidden);

            laySeguro = (LinearLayout) v.findViewById(R.id.laySeguro);
            laySafety = (LinearLayout) v.findViewById(R.id.laySafety);

            layRetiro = (LinearLayout) v.findViewById(R.id.layRetiro);
            layEnvio = (LinearLayout) v.findViewById(R.id.layEnvio);
        }
    }

    @Override
    public AdapterHistorial.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_historial, parent, false);
        final ViewHolder holder = new ViewHolder(v);

        // Set once per holder; since the holder is reused for other items, the listener learns
        // which purchase was tapped only from the hidden text at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // v is the tapped item view, so the lookup finds this card's hidden text;
                    // unparsable text or a missing "DetalleCompra" key throws into the catch,
                    // which shows nothing to the user.
                    JSONObject jsonObject = new JSONObject(((TextView)v.findViewById(R.id.textHidden)).getText().toString());

                    // A purchase with an empty detail array gets a long toast instead of the
                    // detail screen.
                    if (jsonObject.getJSONArray("DetalleCompra").length() > 0) {

                        Bundle bundle = new Bundle();
                        // The child fragment receives the whole purchase, header included, as one
                        // JSON string under "EXTRA1".
                        bundle.putString("EXTRA1", jsonObject.toString());

                        Fragment newFragment = new FragmentHistorialChild();
                        newFragment.setArguments(bundle);

                        FragmentTransaction transaction = ((FragmentActivity)contexto).getSupportFragmentManager().beginTransaction();
                        // Replaces whatever fragment fills frame_container; this transaction adds
                        // no back-stack entry.
                        transaction.replace(R.id.frame_container, newFragment);
                        transaction.commit();

                    } else {
                        Toast.makeText(contexto, R.string.fragment_historial_alert_vacio, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {

            // Any getString below throws JSONException when its key is missing, which skips every
            // remaining step of this bind, including the hidden text write, and only logs.
            final JSONObject temp = values.getJSONObject(position);

            holder.textNombre.setText(temp.getJSONObject("CompraCabecera").getString("EventoNombre"));
            holder.textFecha.setText(
                    temp.getJSONObject("CompraCabecera").getString("EventoFecha") + " - " + temp.getJSONObject("CompraCabecera").getString("EventoHora")
            );

            holder.textFecha2.setText(
                    temp.getJSONObject("CompraCabecera").getString("Fecha") + " - " + temp.getJSONObject("CompraCabecera").getString("Hora")
            );

            // Amounts are shown as the strings received with a "$" prefix and no number
            // formatting, so "12.5" becomes "$12.5".
            holder.textSubtotal.setText("$" + temp.getJSONObject("CompraCabecera").getString("Subtotal"));
            holder.textDescuento.setText("$" + temp.getJSONObject("CompraCabecera").getString("Descuento"));
            holder.textSeguro.setText("$" + temp.getJSONObject("CompraCabecera").getString("TicketSeguro"));
            holder.textSafety.setText("$" + temp.getJSONObject("CompraCabecera").getString("RecargoSafety"));

            holder.textTotal.setText("$" + temp.getJSONObject("CompraCabecera").getString("Total"));

            // The insurance row is visible only when the amount string is not exactly "0.00".
            if (!temp.getJSONObject("CompraCabecera").getString("TicketSeguro").equals("0.00"))
                holder.laySeguro.setVisibility(View.VISIBLE);
            else
                holder.laySeguro.setVisibility(View.GONE);

            // Same exact-string test as the insurance row, so a value such as "0" or "0.0" still
            // shows the safety row.
            if (!temp.getJSONObject("CompraCabecera").getString("RecargoSafety").equals("0.00"))
                holder.laySafety.setVisibility(View.VISIBLE);
            else
                holder.laySafety.setVisibility(View.GONE);

            holder.textTipo.setText(temp.getJSONObject("CompraCabecera").getString("Tipo"));

            // Delivery takes precedence over pickup. If both contacts are empty, both are hidden.
            if (!temp.getJSONObject("CompraCabecera").getString("ContactoEnvio").equals("")) {
                // Both blocks get an explicit visibility in every branch because a recycled card
                // may still show the block chosen for an earlier item.
                holder.layRetiro.setVisibility(View.GONE);
                holder.layEnvio.setVisibility(View.VISIBLE);

                holder.textEnvioContacto.setText(temp.getJSONObject("CompraCabecera").getString("ContactoEnvio"));
                holder.textEnvioIdentificacion.setText(temp.getJSONObject("CompraCabecera").getString("IdentificacionEnvio"));
                // City and province are joined with a comma, so "A" and "B" display as "A, B".
                holder.textEnvioCiudad.setText(temp.getJSONObject("CompraCabecera").getString("CiudadEnvio") + ", " + temp.getJSONObject("CompraCabecera").getString("ProvinciaEnvio"));
                holder.textEnvioDireccion.setText(temp.getJSONObject("CompraCabecera").getString("DireccionEnvio"));
            } else if(!temp.getJSONObject("CompraCabecera").getString("ContactoRetiro").equals("")) {
                holder.layRetiro.setVisibility(View.VISIBLE);
                holder.layEnvio.setVisibility(View.GONE);

                holder.textRetiroContacto.setText(temp.getJSONObject("CompraCabecera").getString("ContactoRetiro"));
                holder.textRetiroIdentificacion.setText(temp.getJSONObject("CompraCabecera").getString("IdentificacionRetiro"));
            } else {
                holder.layRetiro.setVisibility(View.GONE);
                holder.layEnvio.setVisibility(View.GONE);
            }

            // Written as the final step, so it is reached only after every field above was read
            // without error.
            holder.textHidden.setText(temp.toString());

        } catch (Exception e) {
            // Tags the log with the app name and a fixed error string from resources; nothing is
            // shown to the user.
            Log.e(contexto.getResources().getString(R.string.app_name), contexto.getResources().getString(R.string.error_tag), e);
        }
    }

    @Override
    public int getItemCount() {
        return values.length();
    }

}
