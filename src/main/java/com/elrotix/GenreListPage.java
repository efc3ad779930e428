/*
 * Lists genres through a GenreAdapter under the localized select-a-genre title, using the caller's
 * item click listener.
 */
package com.elrotix;

import android.app.Activity;
import android.widget.AdapterView;

public class GenreListPage extends OtrListPage
{
	public GenreListPage(Activity activity, AdapterView.OnItemClickListener listener)
	{
		super(activity, activity.getString(R.string.select_a_genre), listener, false);
		listAdapter = new GenreAdapter();
		setListAdapter(listAdapter);
	}
}
