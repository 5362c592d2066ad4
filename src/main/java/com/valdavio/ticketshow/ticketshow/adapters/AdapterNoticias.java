/*
 * Lists news items as cards with a title and an image that Universal Image Loader fetches
 * asynchronously from each element's "Imagen" URL. Each image view is forced to the width passed
 * to the constructor and five eighths of that width in height. onBindViewHolder stores the item's
 * JSON in a hidden TextView. The click listener, set once per holder, reads it to open
 * FragmentSingleNoticia under "EXTRA1", and updateList swaps in a new array and redraws every
 * card.
 */
package com.valdavio.ticketshow.ticketshow.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.FragmentSingleNoticia;
import com.valdavio.ticketshow.ticketshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterNoticias extends RecyclerView.Adapter<AdapterNoticias.ViewHolder> {

    JSONArray values;

    Context contexto;

    /**
     * Target image width in pixels, written into the image view's layout params; the height is
     * derived from it in onBindViewHolder.
     */
    int ancho;

    /**
     * The library's shared instance; it must be initialized with a configuration before
     * displayImage runs, otherwise the call throws and the bind's catch logs it.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Shows the holderc drawable for an empty URI or a failed load, caches in memory and on disk,
     * and decodes as RGB_565, which uses two bytes per pixel instead of four and has no alpha.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.holderc)
            .showImageOnFail(R.drawable.holderc)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterNoticias(Context contexto, JSONArray values, int ancho){
        this.contexto = contexto;
        this.values = values;
        this.ancho = ancho;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;
        TextView textHidden;

        ImageView image;

        public ViewHolder(View v) {
            super(v);

            textTitle = (TextView) v.findViewById(R.id.textTitle);
            textHidden = (TextView) v.findViewById(R.id.textHidden);

            image = (ImageView)v.findViewById(R.id.imageSlider);

        }
    }

    @Override
    public AdapterNoticias.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_noticia, parent, false);
        final ViewHolder holder = new ViewHolder(v);

        // Attached once per holder; the item is found at click time from the hidden text, so a
        // recycled holder opens the item it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The whole item JSON written by onBindViewHolder.
                String noticia = ((TextView)v.findViewById(R.id.textHidden)).getText().toString();

                Bundle bundle = new Bundle();
                bundle.putString("EXTRA1", noticia);

                Fragment newFragment = new FragmentSingleNoticia();
                newFragment.setArguments(bundle);

                // The context must be a FragmentActivity; the article replaces the current
                // fragment with no back-stack entry.
                FragmentTransaction transaction = ((FragmentActivity)contexto).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, newFragment);
                transaction.commit();
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {

            JSONObject temp = values.getJSONObject(position);

            holder.textTitle.setText(temp.getString("Nombre"));

            imageLoader.displayImage(
                    temp.getString("Imagen"),
                    holder.image,
                    options);

            holder.image.getLayoutParams().width = ancho;
            // Integer division runs first: a width of 1080 gives 135 * 5 = 675, and 1083 also
            // gives 675 because 1083 / 8 truncates to 135.
            holder.image.getLayoutParams().height = (ancho / 8) * 5;
            // FIT_XY stretches the bitmap to fill that box without keeping its aspect ratio.
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);

            holder.textHidden.setText(temp.toString());

        } catch (Exception e) {
            Log.e(contexto.getResources().getString(R.string.app_name), contexto.getResources().getString(R.string.error_tag), e);
        }
    }

    @Override
    public int getItemCount() {
        return values.length();
    }

    /**
     * The given array replaces the current one by reference, and notifyDataSetChanged rebinds all
     * visible cards with no per-item change tracking.
     */
    public void updateList(JSONArray list) {
        values = list;
        notifyDataSetChanged();
    }

}
