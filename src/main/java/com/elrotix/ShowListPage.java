/*
 * Shows the catalog's show list on the show tab through a ShowAdapter and scrolls to the show
 * stored in settings.
 */
package com.elrotix;

import android.app.Activity;
import android.widget.AdapterView;

import java.util.List;

// Class for the show list. 
public class ShowListPage extends OtrListPage {

	public ShowListPage(Activity activity, String title,
			AdapterView.OnItemClickListener listener) {
		super(activity, title, listener, false);
        listAdapter = new ShowAdapter();
        setListAdapter (listAdapter);
		// A stored title that is not in the list gives index 0.
		int currentShowIndex = ((ShowAdapter)listAdapter).getCurrentShowIndex(OtrActivity.settings.showTitle);
		listView.setSelection(currentShowIndex);
	}

	// Display the show list.
	public void refresh(List<String> list) {
        // Replacing the adapter makes the list view reload its rows from the catalog's current
        // showList.
        listAdapter = new ShowAdapter();
        setListAdapter (listAdapter);
	}
}
