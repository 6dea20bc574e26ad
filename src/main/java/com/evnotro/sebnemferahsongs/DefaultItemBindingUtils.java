/*
 * Default tile binder: it sets only the title text and leaves the image alone.
 */
package com.evnotro.sebnemferahsongs;

import com.evnotro.sebnemferahsongs.databinding.AudiosBinding;

public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bind(AudiosBinding binding, String title) {
        binding.itemTitle.setText(title);
    }
}
