/*
 * Binds one dashboard tile per title string. The titles are read once in the constructor. Each
 * view holder gets its image ratio and click handler when it is created. Each bind sets the title
 * through the host's ItemBindingUtils and loads the placeholder with Glide. Clicks are passed on
 * with the holder, so the listener can find the item's position.
 */
package com.evnotro.sebnemferahsongs;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evnotro.sebnemferahsongs.databinding.AudiosBinding;

/**
 * One tile per entry of R.array.activity_000_titles: a placeholder image in the given aspect
 * ratio (e.g. "16:9") over the title.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final Context context;
    private final ItemBindingHost host;
    private final ItemClickListener listener;
    private final String aspectRatio;
    private final String[] titles;

    /**
     * T must be both a Context and an ItemBindingHost, so one object serves as inflation context,
     * resource source and binder provider.
     */
    public <T extends Context & ItemBindingHost> DashboardAdapter(T host, ItemClickListener listener, String aspectRatio) {
        this.context = host;
        this.host = host;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        titles = host.getResources().getStringArray(R.array.activity_000_titles);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AudiosBinding binding = AudiosBinding.inflate(LayoutInflater.from(context), parent, false);
        // The tile's ConstraintLayout sizes the image's height from its width by the ratio.
        ImageView image = (ImageView) binding.itemRoot.findViewById(R.id.item_image);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) image.getLayoutParams();
        // The ratio is applied to each newly created holder, and aspectRatio is final, so it stays
        // fixed for the adapter's lifetime.
        params.dimensionRatio = aspectRatio;
        image.setLayoutParams(params);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates holders around an AudiosBinding.
        AudiosBinding binding = (AudiosBinding) holder.binding;
        host.getItemBindingUtils().bind(binding, titles[position]);
        ImageView image = (ImageView) binding.itemRoot.findViewById(R.id.item_image);
        // Loading on every bind replaces whatever image a recycled tile was showing.
        Glide.with(context).load(R.drawable.tile_placeholder).into(image);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
