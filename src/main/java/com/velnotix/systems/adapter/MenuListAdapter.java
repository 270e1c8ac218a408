/*
 * Draws each category of a caller-owned list as one row of item_menu_list with its name, channel
 * count and lock mark, and highlights the row at activeMenuIndex. The index is only stored by its
 * setter, so callers redraw the list after changing it; every field is written on each getView so
 * recycled rows show no leftovers.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;

import java.util.List;

/**
 * The category list of the live and catch-up screens: name, channel count and lock of each
 * category, with the active (filtering) category marked.
 */
public class MenuListAdapter extends BaseAdapter {
    private final Context context;
    private final List<CategoryItem> categories;
    /**
     * Starts at 0, so the first category is highlighted before any choice is made, unlike the
     * channel list which starts with none.
     */
    private int activeMenuIndex = 0;

    public MenuListAdapter(Context context, List<CategoryItem> categories) {
        this.context = context;
        this.categories = categories;
    }

    public int getActiveMenuIndex() {
        return activeMenuIndex;
    }

    public void setActiveMenuIndex(int activeMenuIndex) {
        this.activeMenuIndex = activeMenuIndex;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CategoryItem getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_menu_list, parent, false);
        CategoryItem category = categories.get(position);
        ((TextView) view.findViewById(R.id.ID_ITEM_NAME)).setText(category.category_name);
        ((TextView) view.findViewById(R.id.ID_ITEM_COUNT)).setText(String.valueOf(category.channelCount));
        view.findViewById(R.id.ID_ITEM_LOCK).setVisibility(category.locked ? View.VISIBLE : View.GONE);
        // Resource 0 clears the background on a recycled row that was highlighted before.
        view.setBackgroundResource(position == activeMenuIndex ? R.color.item_active_back : 0);
        return view;
    }
}
