/*
 * Adapts a list of strings to rows of item_context_menu, one label per row. getItem returns the
 * label itself and the item id is the position, so a click handler can use either.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnotix.systems.R;

import java.util.List;

/**
 * The long-press menu of a channel or programme: one row per label, read back from
 * ID_TXTVIEW_CHANNEL when a row is clicked.
 */
public class ContextMenuAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> menus;

    public ContextMenuAdapter(Context context, List<String> menus) {
        this.context = context;
        this.menus = menus;
    }

    @Override
    public int getCount() {
        // The size is read on every call, so edits to the passed list show after
        // notifyDataSetChanged.
        return menus.size();
    }

    @Override
    public String getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row simply gets the new label written over the old one.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_context_menu, parent, false);
        ((TextView) view.findViewById(R.id.ID_TXTVIEW_CHANNEL)).setText(menus.get(position));
        return view;
    }
}
