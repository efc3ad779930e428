/*
 * Shows the favorite episodes kept in OtrActivity.favoriteMarkTable, where each entry is a
 * newline-separated string: show title, episode title, and a third line passed to
 * Episode.findEpisode as its catalog argument. Tapping a row plays that episode. The star toggles
 * a keep flag in favoriteList, and removals are applied only in removeScreen, for unstarred rows.
 * A button clears the whole table after a Yes/No prompt. The row count comes from favoritesArray,
 * while the row content comes from the table and favoriteList, so updateListView rebuilds all of
 * them together.
 */
package com.elrotix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ScreenFavoriteEpisodes extends Screen 
{
    private final int PLAY_MENU_ITEM_ID = 1;
    private final int REMOVE_MENU_ITEM_ID = 2;
    private ListView episodesListView;
    /**
     * Taken from GetDescriptions, but only its length and items are used; the row text comes from
     * favoriteMarkTable.Get.
     */
    private String []favoritesArray = null;
    /**
     * Runs parallel to the table: index i holds the titles of entry i together with its keep flag.
     */
    private ArrayList<Favorite> favoriteList = new ArrayList<Favorite>();
    static final int[] messageIdSwitchMap = new int[Messaging.MessageID.values().length];

    class Favorite
    {
        public String showTitle;
        public String episodeTitle;
        public boolean keep;
        public Favorite(String showTitle, String episodeTitle)
        {
            this.showTitle = showTitle;
            this.episodeTitle = episodeTitle;
            // Starts true; removeScreen deletes from the table only entries whose flag is false.
            this.keep = true;
        }
        public boolean equals(String showTitle, String episodeTitle)
        {
            // An overload, not an override of equals(Object), so collection lookups such as
            // contains never call it; the showTitle argument must be non-null.
            return(showTitle.equals(this.showTitle) && episodeTitle.equals(this.episodeTitle));
        }
    }
    
    private class FavoriteAdapter extends BaseAdapter
    {
        public int getCount() 
        {
            // Row count follows favoritesArray while getView reads the table and favoriteList, so
            // all three must have the same length.
            return(favoritesArray.length);
        }
        public Object getItem(int position) 
        {
            return(favoritesArray[position]);
        }

        public long getItemId(int position)
        {
            return(position);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            if (view == null)
            {
                LayoutInflater inflator = LayoutInflater.from(parent.getContext());
                view = inflator.inflate(R.layout.list_row_with_icon,  null);
            }
            String favoriteString = OtrActivity.favoriteMarkTable.Get(position);
            // Index 0 is the show title and 1 the episode title; an entry with fewer than two
            // lines throws ArrayIndexOutOfBoundsException.
            final String[] fsa = favoriteString.split("\n");
            TextView showTitle = view.findViewById(R.id.text1);
            showTitle.setText(fsa[0]);

            TextView episodeTitle = view.findViewById(R.id.text2);
            episodeTitle.setText(fsa[1]);
            
            // favoriteList holds one entry per row, filled by updateListView. The star toggle below
            // reads index position, and a row drawn again shows whether its favorite is kept.
            final ImageView starImageView = view.findViewById(R.id.imageView);
            // Reading the flag here keeps a toggled star after the row is recycled and drawn
            // again.
            starImageView.setImageResource(favoriteList.get(position).keep ? R.drawable.star : R.drawable.star_off);
            starImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) 
                {
                    // toggle whether the favorite is kept when the screen is removed
                    favoriteList.get(position).keep = !favoriteList.get(position).keep;
                    if(favoriteList.get(position).keep)
                        starImageView.setImageResource(R.drawable.star);
                    else
                        starImageView.setImageResource(R.drawable.star_off);
                }});

            return(view);
        }
    }
    public ScreenFavoriteEpisodes(FrameLayout frameLayout)
    {
        super(frameLayout, R.string.favorite_episodes, R.layout.screen_favorite_episodes, false);
    }

    @Override
    public void addScreen()
    {
        super.addScreen();
        episodesListView = (ListView) getView(R.id.episodesListView);
       
        getActivity().registerForContextMenu(episodesListView);
        
        updateListView();
        episodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
            {
                String favoriteString = OtrActivity.favoriteMarkTable.Get(position);
                String[] fsa = favoriteString.split("\n");
                // fsa[2] needs a third line in the entry.
                Episode episode = Episode.findEpisode(getActivity(), fsa[2], fsa[1]);
                if(episode != null)
                {
                    // messaging is the inherited field, which stays null here because the
                    // constructor passes addMessaging false.
                    episode.play(getActivity(), messaging);
                }
            }
        });

        getView(R.id.removeAllEpisodesButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                makeSure();
            }
        });

    }

    @Override
    public void removeScreen()
    {
        // Runs after the views are gone, so unstarring and leaving the screen deletes that entry;
        // for example a Favorite with keep false calls Remove with its two titles.
        super.removeScreen();
        for(Favorite fl : favoriteList)
            if(fl.keep == false)
                OtrActivity.favoriteMarkTable.Remove(fl.showTitle, fl.episodeTitle);
    }

    private void updateListView()
    {
        // The length of the descriptions array sets the row count, and each entry is then read
        // again with Get so that favoriteList index i matches row i.
        favoritesArray = OtrActivity.favoriteMarkTable.GetDescriptions();
        // Each rebuild starts every keep flag at true again.
        favoriteList.clear();
        for (int i = 0; i < favoritesArray.length; i++)
        {
            String[] fsa = OtrActivity.favoriteMarkTable.Get(i).split("\n");
            favoriteList.add(new Favorite(fsa[0],fsa[1]));
        }
        FavoriteAdapter fa = new FavoriteAdapter();
        episodesListView.setAdapter(fa);
        fa.notifyDataSetChanged();
        
    }

    private void makeSure()
    {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // Clears the whole table at once; the rebuild that follows drops the old keep
                    // flags with the old list.
                    OtrActivity.favoriteMarkTable.Clear();
                    updateListView();
                }
            }
        };
        
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.delete_all_favorites))
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener).show();
    }
    
    @Override
    public void onReceivedMessage(Messaging.MessageID messageID, Intent message)
    {
        switch (messageID)
        {
        }
    }
}
