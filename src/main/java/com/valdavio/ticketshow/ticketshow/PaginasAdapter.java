/*
 * Builds a tabbed pager whose pages are RecyclerViews made in code. agregar appends a list and its
 * title, then mostrar sets this adapter on a ViewPager and links a TabLayout to it. Every page
 * view lives for as long as the adapter does: instantiateItem only adds the prebuilt view to the
 * container, and destroyItem removes it. agrupar is a separate static helper that splits a
 * JSONArray into groups keyed by a nested text value.
 */
package com.valdavio.ticketshow.ticketshow;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Pages of a ViewPager that are lists, one per tab, with the tab's title.
 */
public class PaginasAdapter extends PagerAdapter {

    /**
     * titulos and paginas are parallel lists, so index i in both belongs to the same tab.
     */
    private final List<String> titulos = new ArrayList<>();
    private final List<View> paginas = new ArrayList<>();

    /**
     * Splits items into groups by the text found at ruta (nested keys), in order of first
     * appearance.
     */
    public static LinkedHashMap<String, JSONArray> agrupar(JSONArray items, String... ruta) throws JSONException {
        // LinkedHashMap keeps the groups in the order their keys first appear.
        LinkedHashMap<String, JSONArray> grupos = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject nodo = items.getJSONObject(i);
            // Walks every key but the last as a nested object; for example, ruta ("Evento",
            // "Ciudad") reads item.Evento.Ciudad. A missing key throws JSONException, and an empty
            // ruta fails at index -1.
            for (int k = 0; k < ruta.length - 1; k++) {
                nodo = nodo.getJSONObject(ruta[k]);
            }
            String clave = nodo.getString(ruta[ruta.length - 1]);
            if (!grupos.containsKey(clave)) {
                grupos.put(clave, new JSONArray());
            }
            // The whole item goes into its group, not the nested node that held the key.
            grupos.get(clave).put(items.getJSONObject(i));
        }
        return grupos;
    }

    /**
     * Each call appends one page and its title at the same index.
     */
    public void agregar(Context context, String titulo, RecyclerView.Adapter adapter) {
        RecyclerView lista = new RecyclerView(context);
        lista.setLayoutManager(new LinearLayoutManager(context));
        lista.setAdapter(adapter);
        titulos.add(titulo);
        paginas.add(lista);
    }

    /**
     * Shows the pages in pager, with one tab each in tabs.
     */
    public void mostrar(ViewPager pager, TabLayout tabs) {
        // The adapter is set before setupWithViewPager so that the tabs are built from getCount
        // and getPageTitle.
        pager.setAdapter(this);
        tabs.setupWithViewPager(pager);
    }

    @Override
    public int getCount() {
        return paginas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, since instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same view object is added each time, so destroyItem must have removed it first,
        // because a view can have only one parent.
        container.addView(paginas.get(position));
        return paginas.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos.get(position);
    }
}
