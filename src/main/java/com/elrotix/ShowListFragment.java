/*
 * Shows the list of shows. On view creation it installs a new ShowAdapter and scrolls to the row
 * for the show title saved in settings. refresh later swaps in a fresh adapter and asks the list
 * to redraw.
 */
package com.elrotix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

public class ShowListFragment extends OtrListFragment {

	@Override
	public void setValues(String title,
			AdapterView.OnItemClickListener listItemClicklistener) {
		super.setValues(title, listItemClicklistener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		listAdapter = new ShowAdapter();
		setListAdapter(view, listAdapter);
		String currentShowTitle = OtrActivity.settings.showTitle;
		int showIndex = ((ShowAdapter)listAdapter).getCurrentShowIndex(currentShowTitle);
		listView.setSelection(showIndex);
		return view;
	}

	public void refresh(List<String> showTitleList) {
		listAdapter = new ShowAdapter();
		// Builds a new adapter rather than updating the old one, attaches it to the current view,
		// then notifies the list.
		setListAdapter(getView(), listAdapter);
		listAdapter.notifyDataSetChanged();
	}

}
