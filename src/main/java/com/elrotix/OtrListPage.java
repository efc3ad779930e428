/*
 * Builds a page from the page_otr_list layout that holds a title above a list, and can register
 * the list for the activity's context menu. The caller's item click listener is attached when an
 * adapter is set.
 */
package com.elrotix;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * OtrListPage is a custom widget that contains a title and a ListView.
 */
public class OtrListPage extends RelativeLayout {

    private String title;
    private TextView titleTextView;
    BaseAdapter listAdapter;
    ListView listView;
    private AdapterView.OnItemClickListener listItemClicklistener;

    OtrListPage(Activity activity, String option, AdapterView.OnItemClickListener itemClicklistener, boolean hasContextMenu) {
        super(activity);
        title = option;
        listItemClicklistener = itemClicklistener;

        // Inflating into this layout first is what lets the findViewById calls below find the list
        // and the title.
        inflate(activity, R.layout.page_otr_list, this);
        listView = findViewById(R.id.listView);
        titleTextView = findViewById(R.id.titleTextView);
        setTitle(option);

        if (hasContextMenu) {
            activity.registerForContextMenu(listView);
        }
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * The click listener passed to the constructor is attached together with the adapter.
     */
    void setListAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listItemClicklistener);
        adapter.notifyDataSetChanged();
    }
}
