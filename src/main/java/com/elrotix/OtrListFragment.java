/*
 * Base fragment for a titled list. It holds the title, adapter, list view and row click listener
 * for subclasses. setValues stores the title and listener before the view exists. onCreateView
 * inflates the layout and shows the title. setTitle updates the stored title and, if the view is
 * already built, the visible one.
 */
package com.elrotix;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class OtrListFragment extends Fragment {

	protected String title;
	protected BaseAdapter listAdapter;

	protected ListView listView;
	protected AdapterView.OnItemClickListener listItemClicklistener;

	//-------------------------------------------------------------------------

	public OtrListFragment() {

		// Retaining the instance keeps values passed through setValues across configuration
		// changes, since they are not saved in arguments or state.
		setRetainInstance(true);
	}

	//-------------------------------------------------------------------------

	public void setValues(String title, AdapterView.OnItemClickListener listItemClicklistener) {

		this.title = title;
		this.listItemClicklistener = listItemClicklistener;
	}

	//-------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
								Bundle savedInstanceState) {

		// With a null parent, the root's layout params are not resolved against the container.
		View v = inflater.inflate(R.layout.otr_list_layout, null);

		TextView titleTextView = v.findViewById(R.id.titleTextView);
		titleTextView.setText(title);

		return v;
	}

	//-------------------------------------------------------------------------

	public void setTitle(String title) {

		this.title = title;

		// Before the view exists only the field changes; onCreateView shows it later.
		if (getView() == null) return;

		TextView titleTextView = 
						getView().findViewById(R.id.titleTextView);

		if (titleTextView != null) {
			titleTextView.setText(title);
		}
	}

	//-------------------------------------------------------------------------

	protected void setListAdapter(View view, BaseAdapter listAdapter) {

		// Binds the list view, adapter and stored click listener in one step; the listener must
		// already be set through setValues.
		listView = view.findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(listItemClicklistener);
	}
}
