/*
 * Builds list rows from the platform's two-line simple_list_item_2 layout. The base ArrayAdapter
 * inflates or reuses the row and fills text1 from the item's toString(). getView then overwrites
 * both text views with the scanListItem's own fields.
 */
package com.example.tvoytishen.warehouserecalc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//адаптер списка результатов сканирования: товар (вид), штрихкод и количество
public class myAdapter extends ArrayAdapter<scanListItem> {

    public myAdapter(Context context, ArrayList<scanListItem> list) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because super.getView reuses convertView when one is given, both lines are rewritten
        // every time so a recycled row never keeps another item's text.
        View view = super.getView(position, convertView, parent);
        scanListItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.good + " (" + item.goodkind + ")");
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.barcode + "   " + item.count + " шт.");
        return view;
    }
}
