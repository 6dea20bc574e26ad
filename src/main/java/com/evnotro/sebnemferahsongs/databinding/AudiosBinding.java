/*
 * Wraps the inflated audios layout, holding its root as a ConstraintLayout and its item_title
 * TextView. Every binding hook reports no variables, no field changes and no pending work, so a
 * binding pass has nothing to do.
 */
package com.evnotro.sebnemferahsongs.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotro.sebnemferahsongs.R;

/**
 * Binding of the dashboard tile (layout audios), written by hand since no binding compiler runs
 * here. The layout has no variables, so there is nothing to rebind.
 */
public class AudiosBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;

    private AudiosBinding(View root) {
        // It passes no binding component and zero observable local fields, which matches the
        // onFieldChange below that always returns false.
        super(null, root, 0);
        itemRoot = (ConstraintLayout) root;
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static AudiosBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached and added by hand only when asked, so it is the layout
        // root itself in both cases and can be cast and searched the same way.
        View root = inflater.inflate(R.layout.audios, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new AudiosBinding(root);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
