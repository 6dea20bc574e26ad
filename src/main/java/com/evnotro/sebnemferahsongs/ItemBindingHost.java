/*
 * Source of DashboardAdapter's tile binder, plus a class-names array.
 */
package com.evnotro.sebnemferahsongs;

import android.content.Context;

public interface ItemBindingHost {

    ItemBindingUtils getItemBindingUtils();

    String[] getClassNamesArray(Context context);
}
