/*
 * Binds a list of episodes to rows that show a 1-based number with the title, the air date, a
 * download-state icon, and heard and favorite icons read from OtrActivity's mark tables. Tapping
 * the heard or favorite icon changes nothing here; it broadcasts HEARD or FAVORITE with the row
 * position and the state seen when the row was bound. The current-episode title is fixed at
 * construction, so moving the highlight needs a new adapter.
 */
package com.elrotix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class EpisodeAdapter extends BaseAdapter
{
	private List<Episode> episodeList;
	private String currentEpisodeTitle;

	EpisodeAdapter(List<Episode> episodeList, String currentEpisodeTitle)
	{
		this.episodeList = episodeList;
		this.currentEpisodeTitle = currentEpisodeTitle;
	}

	@Override
	public int getCount()
	{
		// A null list shows as an empty list.
		if (episodeList != null) {
			return episodeList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position)
	{
		if (episodeList != null) {
			return episodeList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain row positions, so they do not follow an episode if the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Recycled rows keep their old text, images, visibility and listeners, so each of these is
		// set again below on every call.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.episode_list_row, null);
		}

		final Episode episode = episodeList.get(position);
		// Text color priority: white by default, gray once heard, and yellow for the current
		// episode. Yellow wins over gray because it is assigned later.
		int color = Color.WHITE;

		final TextView tv = convertView.findViewById(R.id.text1);
		final String title = episodeList.get(position).title;
		tv.setText((position + 1) + ". " + title);

		final ImageView heardIconImageView = convertView.findViewById(R.id.rightImageView);
		final boolean   heard = OtrActivity.heardMarkTable.Contains(episode.showTitle, episode.title);
		if (heard) {
			heardIconImageView.setImageResource(R.drawable.heard);
			color = Color.GRAY;
		} else {
			heardIconImageView.setImageResource(R.drawable.heard_off);
		}

		final Context context = heardIconImageView.getContext();
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// The heard state captured when this row was bound is sent, so the receiver gets
				// the value from before the tap.
				intent.putExtra("position", position);
				intent.putExtra("heard", heard);
				Messaging.send(context, Messaging.MessageID.HEARD, intent);
			}
		};
		heardIconImageView.setOnClickListener(clickListener);

		if (title.equals(currentEpisodeTitle)) {
			color = Color.YELLOW;
		}

		// download state icon
		final ImageView leftImageView = convertView.findViewById(R.id.leftImageView);
		// A queued episode shows the download icon, as one downloading does.
		switch (episodeList.get(position).downloadState) {
			// A row hidden by an earlier binding is made visible again in the other cases.
			case EPISODE_NOT_DOWNLOADED:
				leftImageView.setVisibility(View.GONE);
				break;
			case EPISODE_QUEUED:
			case EPISODE_DOWNLOADING:
				leftImageView.setVisibility(View.VISIBLE);
				leftImageView.setImageResource(R.drawable.download);
				break;
			case EPISODE_DOWNLOADED:
				leftImageView.setVisibility(View.VISIBLE);
				leftImageView.setImageResource(android.R.drawable.ic_menu_save);
				break;
			default:
				break;
		}

		// favorite star
		final ImageView favoriteIconImageView = convertView.findViewById(R.id.centerImageView);
		final boolean   favorite = OtrActivity.favoriteMarkTable.Contains(episode.showTitle, episode.title);
		View.OnClickListener favListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)   
			{
				Intent intent = new Intent();
				// Like the heard icon, this sends the favorite state as it was when the row was
				// bound.
				intent.putExtra("position", position);  // episode to toggle
				intent.putExtra("favorite", favorite);  // favorite state
				Messaging.send(context, Messaging.MessageID.FAVORITE, intent);
			}
		};

		favoriteIconImageView.setOnClickListener(favListener);
		if (favorite) {
			favoriteIconImageView.setImageResource( R.drawable.star);
		} else {
			favoriteIconImageView.setImageResource( R.drawable.star_off);
		}
		
		final TextView tv2 = convertView.findViewById(R.id.text2);

		tv2.setText(episodeList.get(position).airDate);

		// change colors
		tv.setTextColor(color);
		tv2.setTextColor(color);

		return convertView;
	}
}
