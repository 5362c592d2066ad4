/*
 * Shows a JSONArray of ticket objects as card_detalle_compra rows, one row per element, with
 * locality, row and seat, price, discount and total taken as given from the JSON. Each row stores
 * the full JSON text of its ticket in a hidden TextView. Tapping the delete area sends that text
 * to PrincipalActivity.activateDeleteProcess, so the Context passed in must be that activity.
 */
package com.valdavio.ticketshow.ticketshow.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.PrincipalActivity;
import com.valdavio.ticketshow.ticketshow.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterCompraDetalle extends RecyclerView.Adapter<AdapterCompraDetalle.ViewHolder> {

    Context contexto;
    /**
     * Binding and counting read this array directly, so it must not be null; getItemCount would
     * throw on null.
     */
    JSONArray values;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView    textLocalidad;
        TextView    textAsiento;
        TextView    textPrecio;
        TextView    textDescuento;
        TextView    textTotal;
        LinearLayout imageEliminar;
        /**
         * Holds the row's whole ticket JSON so that the click handler can send it on without
         * looking it up by position.
         */
        TextView    textHidden;

        public ViewHolder(View itemView) {
            super(itemView);
            textLocalidad   =   (TextView)itemView.findViewById(R.id.textLocalidad);
            textAsiento     =   (TextView)itemView.findViewById(R.id.textAsiento);
            textPrecio      =   (TextView)itemView.findViewById(R.id.textPrecio);
            textDescuento   =   (TextView)itemView.findViewById(R.id.textDescuento);
            textTotal       =   (TextView)itemView.findViewById(R.id.textTotal);
            imageEliminar    =   (LinearLayout)itemView.findViewById(R.id.imageEliminar);
            textHidden      =   (TextView)itemView.findViewById(R.id.textHidden);
        }
    }

    public AdapterCompraDetalle(Context c, JSONArray values) {      //Constructor
        this.contexto   =   c;
        this.values     =   values;
    }

    @Override   //onCreateViewHolder
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v                              =   LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.card_detalle_compra, parent, false);
                        //inflates a view en el VH desde el layout

        ViewHolder vHolder                  =   new ViewHolder(v);

        return vHolder;
    }

    @Override   //onBindViewHolder      //carga items en cada VH (uno por objeto)
    public void onBindViewHolder(ViewHolder holder, final int position) {

        try{

            // A position with no JSON object at it throws a JSONException; the catch below logs
            // it, and the recycled row keeps any text that was not overwritten.
            JSONObject jo           =   values.getJSONObject(position);

            holder.textLocalidad.setText(jo.getString("LocalidadNombre"));
            // For example, Fila "B" and Asiento "12" show as "B-12".
            holder.textAsiento.setText(jo.getString("Fila")+"-"+jo.getString("Asiento"));
            holder.textPrecio.setText("$"+jo.getString("Precio"));
            // Nothing is calculated here: Precio "25" shows as "$25", Descuento "10" as "10%", and
            // the total is read from the JSON as is.
            holder.textDescuento.setText(jo.getString("Descuento")+"%");
            holder.textTotal.setText("$"+jo.getString("Total"));
            holder.textHidden.setText(jo.toString());

            // A new listener is set on every bind, replacing the one left on a recycled holder.
            holder.imageEliminar.setOnClickListener(new View.OnClickListener() {           //al clikear se pide al activity eliminar el ticket
                @Override
                public void onClick(View v) {
                    // v is the imageEliminar layout, and findViewById only searches v and its
                    // children, so the hidden text is found only if it sits inside that layout.
                    TextView textHidden     =   (TextView) v.findViewById(R.id.textHidden);
                    String raw              =   textHidden.getText().toString();
                    // This cast is outside the try block, so a Context that is not a
                    // PrincipalActivity throws when the user taps.
                    PrincipalActivity principalActivity   =   (PrincipalActivity )contexto;
                    principalActivity.activateDeleteProcess(raw);
                }
            });

        }catch (Exception e){
            Log.e(contexto.getResources().getString(R.string.app_name),
                    contexto.getResources().getString(R.string.error_tag), e);
        }
    }

    @Override
    public int getItemCount() {     //devuelve la cantidad de objetos cargados tras procesar el json
        return values.length();
    }

}
