/*
 * Stand-in for the expandable-list library that no package registry serves here: the holder of a
 * group row. A click on it shows or hides the group's children.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    public GroupViewHolder(View itemView) {
        super(itemView);
    }
}
