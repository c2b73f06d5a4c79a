// Stand-in for the SectionedRecyclerViewAdapter library (1.x API), which the package registry
// does not serve: one RecyclerView adapter over sections added under a tag.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;
    private static final int VIEW_TYPE_QTY = 5;

    private final Map<String, Section> sections = new LinkedHashMap<>();
    private final List<Section> sectionKeys = new ArrayList<>();

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        if (!sectionKeys.contains(section)) sectionKeys.add(section);
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public Map<String, Section> getSectionsMap() {
        return sections;
    }

    /** Adapter position of the first row (the header, if any) of the visible section under tag. */
    public int getSectionPosition(String tag) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible()) continue;
            if (entry.getKey().equals(tag)) return start;
            start += section.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Invalid tag: " + tag);
    }

    public void removeAllSections() {
        sections.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) continue;
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int base = sectionKeys.indexOf(section) * VIEW_TYPE_QTY;
                if (section.hasHeader() && position == start) return base + VIEW_TYPE_HEADER;
                // Every row of a visible section other than its header gets the loaded-item view
                // type here. The library also has footer, loading and failed rows, chosen from the
                // section's footer and state; this stub never produces them.
                return base + VIEW_TYPE_ITEM_LOADED;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_QTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sectionKeys.get(viewType / VIEW_TYPE_QTY);
        boolean header = viewType % VIEW_TYPE_QTY == VIEW_TYPE_HEADER;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(header ? section.headerResourceId : section.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        if (getSectionItemViewType(position) == VIEW_TYPE_HEADER) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, getPositionInSection(position));
        }
    }

    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) continue;
            int total = section.getSectionItemsTotal();
            if (position < start + total) return section;
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Index of the item at the adapter position within its section's content (header excluded). */
    public int getPositionInSection(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) continue;
            int total = section.getSectionItemsTotal();
            if (position < start + total) return position - start - (section.hasHeader() ? 1 : 0);
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    public int getPositionInAdapter(String tag, int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (entry.getKey().equals(tag)) return start + (section.hasHeader() ? 1 : 0) + position;
            if (section.isVisible()) start += section.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Invalid tag: " + tag);
    }

    public void notifyItemInsertedInSection(String tag, int position) {
        notifyItemInserted(getPositionInAdapter(tag, position));
    }

    public void notifyItemRemovedFromSection(String tag, int position) {
        notifyItemRemoved(getPositionInAdapter(tag, position));
    }

    public void notifyItemChangedInSection(String tag, int position) {
        notifyItemChanged(getPositionInAdapter(tag, position));
    }

    public void notifyItemRangeInsertedInSection(String tag, int position, int count) {
        notifyItemRangeInserted(getPositionInAdapter(tag, position), count);
    }

    public void notifyItemRangeRemovedFromSection(String tag, int position, int count) {
        notifyItemRangeRemoved(getPositionInAdapter(tag, position), count);
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
