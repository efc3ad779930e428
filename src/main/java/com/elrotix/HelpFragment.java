/*
 * Loads the bundled HTML help resource into a WebView when the view is created. The buffer is
 * sized from available() and filled by a single read. If reading fails, the layout is still
 * returned with the WebView left empty.
 */
package com.elrotix;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class HelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
											Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.help_layout, container, false);
		
		WebView webView = rootView.findViewById(R.id.helpWebView);

		try {
			InputStream is = getResources().openRawResource(R.raw.help);

			byte[] btArray = new byte[is.available()];

			is.read(btArray); 
			is.close();

			String strHelp = new String(btArray);

			webView.loadData(strHelp, "text/html; charset=utf-8", "utf-8");
		} 
		catch (IOException e) {
		}
		
		return rootView;
	}
}
