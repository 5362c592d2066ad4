package com.valdavio.ticketshow.ticketshow;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one news item passed as a JSON string in the "EXTRA1" argument. The "Nombre",
 * "Descripcion" and "Imagen" keys are read from it.
 */
public class FragmentSingleNoticia extends Fragment {
    private View rootView;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public FragmentSingleNoticia() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_single_noticia, container, false);

        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.placeholder3) //en caso de que no se pueda cargar la imagen (url vacia)
                .showImageOnFail(R.drawable.placeholder3)       //si se intento cargar pero no se pudo
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)            //decodificacion a bitmaps poco costosa
                .build();

        // A JSONException from parsing or from a missing key skips the remaining steps. The view
        // is still returned, with only what was set before the failure.
        try {

            String extra    =   getArguments().getString("EXTRA1");
            JSONObject joNoti   =   new JSONObject(extra);

            ActionBar actionBar                 =   ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(joNoti.getString("Nombre"));


            WebView webView                     =   (WebView)rootView.findViewById(R.id.webDescipcion);
            webView.getSettings().setJavaScriptEnabled(true);
            // The description is an HTML string, not a URL. Null base and history URLs mean it is
            // rendered as loaded.
            webView.loadDataWithBaseURL(null, joNoti.getString("Descripcion"), "text/html", "utf-8", null);


            ImageView imageSuperior             =   (ImageView)rootView.findViewById(R.id.imageSuperior);

            Display display                     =   getActivity().getWindowManager().getDefaultDisplay();
            // Height is five eighths of the screen width, and the integer division runs first. A
            // width of 1080 gives 135*5 = 675 px, and so does a width of 1083, since the remainder
            // is dropped.
            imageSuperior.getLayoutParams().height  =   (display.getWidth()/8)*5;

            imageLoader.displayImage(joNoti.getString("Imagen"), imageSuperior, options);   //carga una imagen de la direccion Imagen

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * PrincipalActivity.onBackPressed calls this. Nothing is popped from a back stack: the news
     * list replaces this fragment.
     */
    public void backPressed(){                 //la ejecuta el activity principal al presionar el back

        FragmentNoticias fragmentNoticias  =   new FragmentNoticias();     //se instancia el esqueleto del fragment que se necesita cargar del mismo bundle

        Bundle bundle   =   new Bundle();
        // EXTRA1 carries the marker "RETURN" here instead of a news JSON string.
        bundle.putString("EXTRA1", "RETURN");
        fragmentNoticias.setArguments(bundle);

        FragmentManager fragMan                 =   getFragmentManager();
        FragmentTransaction fragTrans    =   fragMan.beginTransaction();             //el administrador de fragments inicia una transaccion (transaction)
        fragTrans.replace(R.id.frame_container, fragmentNoticias);      //en la transaccion se remplaza la view del contenedor con la nueva view
        fragTrans.commit();
    }
}
