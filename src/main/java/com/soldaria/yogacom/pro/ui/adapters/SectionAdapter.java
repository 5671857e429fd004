/*
 * Turns a map of sections to item lists into one flat list of rows for a sticky-header ListView,
 * pairing each item with its section. The list library asks getHeaderId for each position to group
 * rows under headers and calls getHeaderView to draw a header. getView binds the row itself.
 * Subclasses supply the item and header layouts and the two bind methods.
 */
package com.soldaria.yogacom.pro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.utils.Preconditions;
import com.soldaria.yogacom.pro.db.domain.Dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class SectionAdapter<T> extends BaseAdapter implements StickyListHeadersAdapter {

    private static class SectionEntry<T> {
        private final Dictionary section;
        private final T item;

        private SectionEntry(Dictionary section, T item) {
            this.section = section;
            this.item = item;
        }
    }

    private final int itemLayout;
    private final int sectionLayout;

    private final Context context;
    private final LayoutInflater inflater;
    private List<SectionEntry<T>> entries;

    /**
     * Leaves entries null, so an adapter built with this constructor reports zero rows.
     */
    SectionAdapter(Context context, int itemLayout, int sectionLayout) {
        this.context = Preconditions.checkNotNull(context, "Context must be not null!");
        this.itemLayout = itemLayout;
        this.sectionLayout = sectionLayout;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Rows follow the map's iteration order, so an ordered map keeps the sections in order. A
     * section with an empty list adds no rows and so gets no header. Each list must be non-null,
     * because the loop iterates it directly. Example: {A: [p1, p2], B: [p3]} gives the rows p1(A),
     * p2(A), p3(B).
     */
    SectionAdapter(Context context, Map<? extends Dictionary, List<T>> items, int itemLayout, int sectionLayout) {
        this(context, itemLayout, sectionLayout);
        entries = new ArrayList<SectionEntry<T>>();

        List<T> sectionItems;
        for (Dictionary section : items.keySet()) {
            sectionItems = items.get(section);
            for (T item: sectionItems) {
                entries.add(new SectionEntry<T>(section, item));
            }
        }
    }

    protected abstract void bindSection(Dictionary section, View view);

    protected abstract void bindItem(T item, View view);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(convertView == null) {
            v = inflater.inflate(itemLayout, null);
        }
        final T item = getItem(position);
        showItem(item, v);
        return v;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(convertView == null) {
            v = inflater.inflate(sectionLayout, null);
        }
        final Dictionary section = getSection(position);
        bindSection(section, v);
        return v;
    }

    @Override
    public long getHeaderId(int position) {
        // Neighbouring sections need different ids, or their rows fall under one header.
        return getSection(position).id;
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public T getItem(int position) {
        return getEntry(position).item;
    }

    private Dictionary getSection(int position) {
        return getEntry(position).section;
    }

    /**
     * Throws IndexOutOfBoundsException instead of returning null for any position outside
     * 0..count-1, and for any position on an empty or unfilled adapter.
     */
    private SectionEntry<T> getEntry(int position) {
        if(entries == null || entries.size() <= 0 || position < 0 || position >= entries.size()) {
            throw new IndexOutOfBoundsException("There is no object with index " + position);
        }
        return entries.get(position);
    }

    private void showItem(T item, View view) {
        view.setVisibility(View.VISIBLE);
        bindItem(item, view);
    }

    /**
     * An out-of-range position throws through getItem instead of returning true.
     */
    public boolean isNullItem(int position) {
        return (getItem(position) == null);
    }

    protected Context getContext() {
        return context;
    }
}
