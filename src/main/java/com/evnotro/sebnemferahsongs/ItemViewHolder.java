/*
 * Keeps a tile's data binding, whose root becomes the item view, so adapters can reach the bound
 * views.
 */
package com.evnotro.sebnemferahsongs;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
