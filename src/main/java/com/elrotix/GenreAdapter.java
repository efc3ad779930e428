/*
 * Supplies the genre list view's rows from the shared Catalog, reading genreList on every call, so
 * the count and the rows follow whichever list loadFromFile last installed.
 */
package com.elrotix;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

// Adapter class for the list view that displays the genre list.
class GenreAdapter extends BaseAdapter {

    public int getCount() {
        return Catalog.getCatalog().genreList.size();
    }

    public Object getItem(int position) {
        return Catalog.getCatalog().genreList.get(position);
    }

    /**
     * The position doubles as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one, and a new row is inflated only
        // otherwise.
        View row = (convertView == null)
                ? View.inflate(parent.getContext(), R.layout.list_row_single_text_icon, null) : convertView;
        String genre = Catalog.getCatalog().genreList.get(position);
        TextView title = row.findViewById(R.id.text);
        title.setText(genre);
        // The genre holding the last played show is highlighted in yellow.
        boolean current = genre.equals(Catalog.getCatalog().getGenreTitle(OtrActivity.settings.showTitle));
        // getGenreTitle gives null for a show missing from the catalog, so no genre matches and
        // every row stays white.
        title.setTextColor(current ? Color.YELLOW : Color.WHITE);
        // The row layout's icon is hidden for genres.
        row.findViewById(R.id.imageView).setVisibility(View.GONE);
        return row;
    }
}
