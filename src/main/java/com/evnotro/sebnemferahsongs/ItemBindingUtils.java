package com.evnotro.sebnemferahsongs;

import com.evnotro.sebnemferahsongs.databinding.AudiosBinding;

// Fills a dashboard tile.
public interface ItemBindingUtils {

    void bind(AudiosBinding binding, String title);
}
