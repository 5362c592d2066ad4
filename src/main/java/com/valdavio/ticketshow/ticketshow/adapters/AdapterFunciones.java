/*
 * Fills an expandable list in which each group is a Funcion, showing its name, and its children
 * are that Funcion's Localidad items, showing name, description, price and current count with plus
 * and minus buttons. A button tap sends the child's raw text, plus "p" or "m", to
 * PrincipalActivity.activateEventoProcess. That method passes it on only while
 * FragmentSingleEvento is showing. The library base class keeps track of expand and collapse state
 * and turns flat positions into a group and child index.
 */
package com.valdavio.ticketshow.ticketshow.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.PrincipalActivity;
import com.valdavio.ticketshow.ticketshow.R;
import com.valdavio.ticketshow.ticketshow.classes.Funcion;
import com.valdavio.ticketshow.ticketshow.classes.Localidad;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public class AdapterFunciones extends ExpandableRecyclerViewAdapter<AdapterFunciones.ViewHolderFuncion, AdapterFunciones.ViewHolderLocalidad> {

    /**
     * Must be a PrincipalActivity, because both button listeners cast it to one.
     */
    Context contexto;

    public static class ViewHolderFuncion extends GroupViewHolder {

        TextView textFuncion;

        public ViewHolderFuncion(View itemView) {
            super(itemView);
            textFuncion = (TextView) itemView.findViewById(R.id.textFuncion);
        }
    }

    public static class ViewHolderLocalidad extends ChildViewHolder {

        TextView    textLocalidad;
        TextView    textTipo;
        TextView    textPrecio;
        TextView    textValue;
        Button buttonPlus;
        Button buttonMinus;
        TextView    textHidden;

        public ViewHolderLocalidad(View itemView) {
            super(itemView);
            textLocalidad   =   (TextView)itemView.findViewById(R.id.textLocalidad);
            textTipo        =   (TextView)itemView.findViewById(R.id.textTipo);
            textPrecio      =   (TextView)itemView.findViewById(R.id.textPrecio);
            textValue       =   (TextView)itemView.findViewById(R.id.textValue);
            buttonPlus      =   (Button)itemView.findViewById(R.id.buttonPlus);
            buttonMinus     =   (Button)itemView.findViewById(R.id.buttonMinus);
            textHidden      =   (TextView)itemView.findViewById(R.id.textHidden);
        }
    }

    /**
     * Each group must be a Funcion whose items are Localidad objects, because the bind methods
     * cast them and any other type throws ClassCastException.
     */
    public AdapterFunciones(List<? extends ExpandableGroup> groups, Context c) {    //constructor
        super(groups);
        this.contexto    = c;
    }

    // Create a ViewHolder for the parent. This will inflate your parent layout.
    @Override   //onCreateGroupViewHolder
    public ViewHolderFuncion onCreateGroupViewHolder(ViewGroup parent, int viewType) {

        View v                      =   LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.card_funcion, parent, false);
                        //inflates a view en el VH desde el layout

        ViewHolderFuncion vHolder   =   new ViewHolderFuncion(v);
        return vHolder;
    }

    // Create a ViewHolder for each child. This will inflate your chil layout.
    @Override   //onCreateChildViewHolder
    public ViewHolderLocalidad onCreateChildViewHolder(ViewGroup parent, int viewType) {


        View v                      =   LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.card_localidad, parent, false);
                        //inflates a view en el VH desde el layout

        ViewHolderLocalidad vHolder =   new ViewHolderLocalidad(v);
        return vHolder;

    }

    @Override   //onBindChildViewHolder      //carga items en cada VH
    public void onBindChildViewHolder(final ViewHolderLocalidad childViewHolder, final int flatPosition,
                                      final ExpandableGroup group, final int childIndex) {
        // childIndex is the index inside this group's item list, not the flat adapter position.
        Localidad localidad         =   (Localidad)((Funcion)group).getItems().get(childIndex);  //localidad correspondiente al hijo dentro de la funcion
        childViewHolder.textLocalidad.setText(localidad.getNombre());
        childViewHolder.textTipo.setText(localidad.getDescripcion());
        childViewHolder.textPrecio.setText("$"+localidad.getValor());
        // Shows the count currently held by the Localidad, which changes only when the data is
        // rebound.
        childViewHolder.textValue.setText(localidad.getNum());
        childViewHolder.textHidden.setText(localidad.getRaw());
        // The buttons are tagged with this holder's hidden TextView instead of a copied string, so
        // a click reads whatever locality is bound at that moment, even after the holder has been
        // recycled.
        childViewHolder.buttonPlus.setTag(childViewHolder.textHidden);
        childViewHolder.buttonMinus.setTag(childViewHolder.textHidden);

        // The listeners are set again on every bind, replacing those from the holder's earlier
        // child.
        childViewHolder.buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView textRaw  = (TextView) v.getTag();          //se envia la localidad al activity para procesar un plus
                PrincipalActivity principalActivity   =   (PrincipalActivity )contexto;
                // "p" asks the single event screen to add one ticket for this locality.
                principalActivity.activateEventoProcess(textRaw.getText().toString(), "p");
            }
        });
        childViewHolder.buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView textRaw  = (TextView) v.getTag();          //se envia la localidad al activity para procesar un minus
                PrincipalActivity principalActivity   =   (PrincipalActivity )contexto;
                // "m" asks the single event screen to remove one ticket for this locality.
                principalActivity.activateEventoProcess(textRaw.getText().toString(), "m");

            }
        });
    }

    @Override   //onBindGroupViewHolder
    public void onBindGroupViewHolder(final ViewHolderFuncion groupViewHolder, final int flatPosition,
                                      final ExpandableGroup group) {
                           //carga items en cada VH
        groupViewHolder.textFuncion.setText(((Funcion)group).getNombre());
    }
}
