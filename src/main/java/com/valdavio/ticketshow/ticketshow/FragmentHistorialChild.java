/*
 * Lists the ticket lines of one purchase from the JSON string in its arguments, and returns to the
 * purchase history on back. The same string is handed unparsed to the adapter, and
 * FragmentBarcode.backPressed rebuilds this screen from it as EXTRA1.
 */
package com.valdavio.ticketshow.ticketshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterHistorialChild;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ticket lines of one purchase, passed as JSON in "EXTRA1". A purchase sent home hides the
 * barcode buttons.
 */
public class FragmentHistorialChild extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lista, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.fragment_historial_child_title));
        ((PrincipalActivity)getActivity()).showSearch(false);

        try {
            String extra = getArguments().getString("EXTRA1");
            JSONObject compra = new JSONObject(extra);
            // The flag is "0" when CompraCabecera.ContactoEnvio is empty and "1" otherwise; the
            // adapter receives it as text.
            String hide_barcode = compra.getJSONObject("CompraCabecera").getString("ContactoEnvio").equals("") ? "0" : "1";

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Lines come from DetalleCompra; a missing CompraCabecera or DetalleCompra throws
            // JSONException and the list is left without an adapter.
            recyclerView.setAdapter(new AdapterHistorialChild(getActivity(), rootView, compra.getJSONArray("DetalleCompra"), extra, hide_barcode));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * PrincipalActivity.onBackPressed calls this: the history is loaded again.
     */
    public void backPressed() {
        FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
        // A new FragmentHistorialTabs downloads the history again rather than reusing an earlier
        // answer.
        fragTrans.replace(R.id.frame_container, new FragmentHistorialTabs());
        fragTrans.commit();
    }
}
