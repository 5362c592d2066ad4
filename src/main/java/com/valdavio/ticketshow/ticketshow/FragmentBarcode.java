/*
 * Shows one ticket line from its arguments: seat labels in text views and the Codigo as a CODE_128
 * bitmap built pixel by pixel from a zxing BitMatrix. backPressed rebuilds the purchase list from
 * the "EXTRA2" string, so the purchase JSON travels as text between the two screens.
 */
package com.valdavio.ticketshow.ticketshow;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

/**
 * One ticket line ("EXTRA1") with its Codigo drawn as a CODE_128 barcode. "EXTRA2" is the
 * purchase the line belongs to, handed back to FragmentHistorialChild.
 */
public class FragmentBarcode extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_barcode, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_barcode_title));
        ((PrincipalActivity)getActivity()).showSearch(false);

        try {
            // EXTRA1 is the ticket line as JSON text; a missing Localidad, Fila, Asiento or Codigo
            // throws, and the catch below leaves the remaining views unfilled.
            JSONObject linea = new JSONObject(getArguments().getString("EXTRA1"));
            String codigo = linea.getString("Codigo");

            ((TextView) rootView.findViewById(R.id.textLocalidad)).setText(linea.getString("Localidad"));
            ((TextView) rootView.findViewById(R.id.textFila)).setText(linea.getString("Fila") + "-" + linea.getString("Asiento"));
            ((TextView) rootView.findViewById(R.id.textCodigo)).setText(codigo);

            // 600 by 200 is only the requested size and the writer may return a matrix of other
            // dimensions, so the loops below read the matrix's own width and height.
            BitMatrix matrix = new MultiFormatWriter().encode(codigo, BarcodeFormat.CODE_128, 600, 200);
            int ancho = matrix.getWidth(), alto = matrix.getHeight();
            int[] pixeles = new int[ancho * alto];
            for (int y = 0; y < alto; y++) {
                for (int x = 0; x < ancho; x++) {
                    // Pixels are stored row by row: with ancho 600, the module at x 5, y 2 lands
                    // at index 2*600+5 = 1205; a set module becomes black and a clear one white.
                    pixeles[y * ancho + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixeles, ancho, alto, Bitmap.Config.ARGB_8888);
            ((ImageView) rootView.findViewById(R.id.imageBarcode)).setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * PrincipalActivity.onBackPressed calls this: the purchase's tickets replace the barcode.
     */
    public void backPressed() {
        FragmentHistorialChild fragment = new FragmentHistorialChild();
        Bundle bundle = new Bundle();
        // The purchase kept as EXTRA2 becomes the child list's EXTRA1, the key
        // FragmentHistorialChild parses.
        bundle.putString("EXTRA1", getArguments().getString("EXTRA2"));
        fragment.setArguments(bundle);

        FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
        fragTrans.replace(R.id.frame_container, fragment);
        fragTrans.commit();
    }
}
