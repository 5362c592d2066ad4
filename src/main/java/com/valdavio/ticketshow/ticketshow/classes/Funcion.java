package com.valdavio.ticketshow.ticketshow.classes;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * One function of an event: a group of the expandable list whose children are its localidades.
 */
public class Funcion extends ExpandableGroup<Localidad> {

    public Funcion(String nombre, List<Localidad> localidades) {
        super(nombre, localidades);
    }

    public String getNombre() {
        return getTitle();
    }
}
