/*
 * Adapter for a dialog list that shows each string with a drawable to its left, taking the icon at
 * the same position from a parallel list.
 */
package com.telneto.web.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
    /**
     * Must hold at least as many entries as the items list, because getView indexes it by row
     * position.
     */
    private final List<Drawable> icons;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Drawable> icons) {
        // select_dialog_item supplies the text1 TextView that getView decorates.
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        // The caller has set each icon's bounds
        textView.setCompoundDrawables(icons.get(position), null, null, null);
        // Converts 12 dp to pixels with rounding; at density 2.0 that is 24.5, which the cast
        // truncates to 24.
        textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density + 0.5f));
        return view;
    }
}
