package com.valdavio.ticketshow.ticketshow.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.FragmentSingleEvento;
import com.valdavio.ticketshow.ticketshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event cards. A click opens FragmentSingleEvento for the event read from the card.
 */
public class AdapterEventos extends RecyclerView.Adapter<AdapterEventos.ViewHolder> {

    Context contexto;
    JSONArray values;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    String color;
    /**
     * ancho is a width in pixels given by the caller. Image sizes are derived from it in
     * onBindViewHolder.
     */
    int ancho;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textTitle;
        TextView textDate;
        TextView textHidden;
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            textTitle   =   (TextView)itemView.findViewById(R.id.textTitle);
            textDate    =   (TextView)itemView.findViewById(R.id.textDate);
            textHidden  =   (TextView)itemView.findViewById(R.id.textHidden);
            image       =   (ImageView)itemView.findViewById(R.id.imageSlider);
        }

    }

    public AdapterEventos(Context c, JSONArray valores, int ad) {      //constructor
        contexto    =   c;
        values      =   valores;
        ancho       =   ad;
        color       =   "#d50719";
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.holderc) //en caso de que no se pueda cargar la imagen (url vacia)
                .showImageOnFail(R.drawable.holderc)       //si se intento cargar pero no se pudo
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)            //decodificacion a bitmaps poco costosa
                .build();
    }

    @Override   //onCreateViewHolder
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v                      =   LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.card_evento, parent, false);
                        //inflates a view en el VH desde el layout

        ViewHolder vHolder          =   new ViewHolder(v);

        // Attached once per holder, so it reads the hidden JSON at click time instead of capturing
        // a position. A recycled holder opens the event it currently shows.
        vHolder.itemView.setOnClickListener(new View.OnClickListener() {           //al clikear un item se abre el evento sobre un nuevo fragment seteado con el ID del evento
            @Override
            public void onClick(View v) {
                try{

                    TextView textHidden =   (TextView) v.findViewById(R.id.textHidden);
                    String raw          =   textHidden.getText().toString();
                    JSONObject jo       =   new JSONObject(raw);

                    Fragment fragment   =   new FragmentSingleEvento();
                    Bundle bundle       =   new Bundle();
                    // EXTRA1 is the event ID, EXTRA2 is always "0" here, and EXTRA3 is TipoEvento.
                    // A missing key is logged and no navigation happens.
                    bundle.putString("EXTRA1", jo.getString("ID"));
                    bundle.putString("EXTRA2", "0");
                    bundle.putString("EXTRA3", jo.getString("TipoEvento"));
                    fragment.setArguments(bundle);

                    // contexto must be a FragmentActivity, or the cast throws and the click is
                    // only logged.
                    FragmentManager fragMan             =   ((FragmentActivity)contexto).getSupportFragmentManager();
                    FragmentTransaction fragTrans =   fragMan.beginTransaction();             //el administrador de fragments inicia una transaccion (transaction)

                    // Not added to the back stack. PrincipalActivity handles back from the event
                    // screen.
                    fragTrans.replace(R.id.frame_container, fragment);      //en la transaccion se remplaza la view del contenedor con el fragment del evento
                    fragTrans.commit();

                }catch (Exception e){
                    Log.e(contexto.getResources().getString(R.string.app_name),
                            contexto.getResources().getString(R.string.error_tag), e);
                }

            }
        });

        return vHolder;
    }

    @Override   //onBindViewHolder      //carga items en cada VH (uno por objeto)
    public void onBindViewHolder(ViewHolder holder, final int position) {

        try{

            JSONObject jo           =   values.getJSONObject(position);

            holder.textTitle.setText(jo.getString("Nombre"));
            holder.textDate.setText(jo.getString("Ciudad")+" - "
                    + jo.getString("Fecha"));
            // Kept for the click handler, which parses it back with new JSONObject.
            holder.textHidden.setText(jo.toString());


            imageLoader.displayImage(jo.getString("UrlFotoMediana"), holder.image, options);   //carga una imagen de la direccion UrlFotoMediana
            // Width is half of ancho, and height is 5/16 of it after integer division. ancho 1080
            // gives 540 by 67*5 = 335, close to the 8:5 shape used for the news header.
            holder.image.getLayoutParams().width        =   ancho/2;
            holder.image.getLayoutParams().height       =   (ancho/16)*5;
            // FIT_XY stretches the image to exactly these bounds, whatever its own aspect ratio.
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);


        }catch (Exception e){
            Log.e(contexto.getResources().getString(R.string.app_name),
                    contexto.getResources().getString(R.string.error_tag), e);
        }

    }

    @Override
    public int getItemCount() {     //devuelve la cantidad de objetos cargados tras procesar el json
        return values.length();
    }

    /**
     * Keeps the given array itself, not a copy. notifyDataSetChanged rebinds every visible row.
     */
    public void updateList(JSONArray valores) {    //reemplaza los valores y refresca la lista

        values                      =   valores;
        notifyDataSetChanged();
    }

}
