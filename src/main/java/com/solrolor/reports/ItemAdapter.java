/*
 * Feeds ListItem texts to a list view, one row per item. Each row shows only the item's text.
 */
package com.solrolor.reports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
    Context context;
    ArrayList<ListItem> items = new ArrayList<ListItem>();

    /**
     * A null list leaves the field's empty list in place, so getCount returns 0 instead of
     * throwing.
     */
    public ItemAdapter(Context context, ArrayList<ListItem> items) {
        if(items != null) {
            this.items = items;
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids are stable only while the list order stays the
        // same.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A recycled row view is reused as is, and only its text is replaced below.
        if (view == null) {
            view = inflater.inflate(R.layout.list_view_item, viewGroup, false);
        }
        TextView item = view.findViewById(R.id.item_Text);
        item.setText(items.get(i).text);
        return view;
    }
}
