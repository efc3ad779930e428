/*
 * Feeds the show list view from the catalog's showList, reading it live on every call. Each row
 * draws the show stored in settings in yellow and every other show in white. The icon on each row
 * toggles that show's entry in the random-play table and saves the table after every click.
 */
package com.elrotix;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// Adapter class for the list view that displays the show list.
class ShowAdapter extends BaseAdapter {
    public String currentTitle = "";

    public ShowAdapter() {
    } 
    /**
     * The count is read live, so a new adapter or a data-change notice picks up the catalog's
     * current list.
     */
    public int getCount() {
        return Catalog.getCatalog().showList.size();
    }

    public Object getItem(int position) {
        return Catalog.getCatalog().showList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // A recycled row is reused; a new one is inflated only when there is none.
        if (convertView == null) {
        	row = View.inflate(parent.getContext(),
                    R.layout.list_row_single_text_icon, null);           
        } else {
        	row = convertView;
        }
                      
        TextView title = row.findViewById(R.id.text);
        String text;
        // A position beyond the list shows "?" instead of throwing.
        if (position < Catalog.getCatalog().showList.size()) {
        	text = Catalog.getCatalog().showList.get(position);
        } else {
        	text = "?";
        }
        title.setText(text);
        // Yellow marks the show whose title is stored in settings.
        if (text.equals(OtrActivity.settings.showTitle)) {
        	title.setTextColor(Color.YELLOW);
        } else {
        	title.setTextColor(Color.WHITE);
        }
        final ImageView imageView = row.findViewById(R.id.imageView);
        final String showTitle = text;
        final boolean isRandomShow = OtrActivity.randomMarkTable.Contains(showTitle);
        setImage(imageView, isRandomShow);
        // The listener is set again on every getView because rows are recycled; each one captures
        // its own row's title.
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The table is checked again at click time instead of using isRandomShow, so
            	// repeated clicks keep toggling.
            	if (OtrActivity.randomMarkTable.Contains(showTitle)) {
            		OtrActivity.randomMarkTable.Remove(showTitle);
            		setImage(imageView, false);
					Utilities.log("random play disabled for " + showTitle);
            	} else {
            		OtrActivity.randomMarkTable.Add(showTitle);
            		setImage(imageView, true);
                	Utilities.showToast(v.getContext(),v.getContext().getString(R.string.random_show_enabled), false);
					Utilities.log("random play enabled for " + showTitle);
            	}
            	OtrActivity.randomMarkTable.Save();
            }
        });
        return row;
    }

    private void setImage(ImageView imageView, boolean isRandom) {
        if (isRandom) {
        	imageView.setImageResource(R.drawable.random);            			
        } else {
        	imageView.setImageResource(R.drawable.random_off);            			
        } 
    }

	/**
	 * Linear search that returns 0 when the title is not found, so a missing title selects the
	 * first row.
	 */
	public int getCurrentShowIndex(String showTitle) {
		int index = 0;
		for (String title: Catalog.getCatalog().showList) {
			if (title.equals(showTitle)) {
				return index;
			}
			++index;
		}
		return 0; 
	}

}
