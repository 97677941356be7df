/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.ContentAdapter, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlebex.sdk.api.structure.AdItem;

import java.util.ArrayList;

/**
 * Adapter of the content panel's list. Each item is a plain view that reports its clicks; ads are
 * not drawn here, so styles and span counts change nothing.
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ItemHolder> {

    private final Context context;
    private final ArrayList<AdItem> items;
    private AbstractContentPanel.ContentItemClickListener listener;

    public ContentAdapter(Context context, ArrayList<AdItem> items, int spanCount) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(AbstractContentPanel.ContentItemClickListener listener) {
        this.listener = listener;
    }

    public void setFeedStyle(String primaryStyle, String secondaryStyle) {
    }

    public void updateSpanCount(int spanCount, int orientation) {
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(new View(context));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int at = holder.getAdapterPosition();
                if (listener != null && at != RecyclerView.NO_POSITION) {
                    listener.onItemClick(items.get(at), at);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {

        ItemHolder(View view) {
            super(view);
        }
    }
}
