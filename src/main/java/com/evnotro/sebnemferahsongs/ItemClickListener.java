/*
 * Receives dashboard tile clicks with the clicked view and its holder.
 */
package com.evnotro.sebnemferahsongs;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View view, ItemViewHolder holder);
}
