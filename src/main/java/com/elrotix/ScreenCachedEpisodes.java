/*
 * Lists the stored episode audio files, draws the row at the index that StoredEpisode returns in
 * yellow, and lets the user play one or delete one or all after a Yes/No prompt. addScreen
 * inflates the layout, calls AudioFile.directoryCheck, fills the list through
 * updateStoredEpisodesListView and registers its own Messaging, which removeScreen unregisters.
 * Tapping a row maps its filename back to a catalog show and an Episode, calls updateSettings on
 * it and sends messages to play it and show the player. After any deletion the list is rebuilt.
 */
package com.elrotix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class ScreenCachedEpisodes extends Screen 
implements
    Messaging.OnReceivedMessage
{
    private ListView filenamesListView; 
    /**
     * This field hides Screen.messaging. The superclass is built with addMessaging false, so only
     * this instance is created and registered, in addScreen, and unregistered in removeScreen.
     */
    private Messaging messaging;
    private ArrayList<StoredEpisode> storedEpisodeList = new ArrayList<StoredEpisode>();
    /**
     * Index returned by generateStoredEpisodeList; the row at this index is drawn yellow and the
     * list scrolls to near it.
     */
    private int currentlyPlayingEpisodeIndex = 0;
    static final int[] messageIdSwitchMap = new int[Messaging.MessageID.values().length];


    public ScreenCachedEpisodes(FrameLayout frameLayout)
    {
        super(frameLayout, R.string.cached_episodes, R.layout.stored_episodes, false);
    }

    @Override
    public void removeScreen()
    {
        // messaging is assigned only at the end of addScreen, so removeScreen must follow a
        // completed addScreen or this throws NullPointerException.
        messaging.unregisterReceiver(getActivity());
        super.removeScreen();
    }

    @Override
    public void addScreen()
    {
        super.addScreen();
        filenamesListView = (ListView) getView(R.id.fileListView);

        AudioFile.directoryCheck();

        // The listener set just below opens this context menu, but updateStoredEpisodesListView
        // then replaces it with one that plays the tapped episode.
        getActivity().registerForContextMenu(filenamesListView);
        filenamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                view.showContextMenu();
            }
        });         

        updateStoredEpisodesListView();
        
        getView(R.id.deleteAllEpisodesButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // Runs only for the Yes button; the same listener also receives No,
                            // which does nothing.
                            AudioFile.removeAllFiles();
                            updateStoredEpisodesListView();
                        }
                    }
                };
                makeSure(getString(R.string.delete_all_stored_episodes), listener);
            }
        });

        messaging = new Messaging(this);
        messaging.registerReceiver(getActivity());
    }

    private void makeSure(String title, DialogInterface.OnClickListener listener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(getActivity()).setMessage(title)
                .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).show();
    }

    /**
     * File names take the form "Show-Episode.mp3", and every '-' is tried as the separator. For
     * "A-B-C.mp3" it tries show "A" with episode "B-C", then show "A-B" with episode "C". The
     * first split that resolves sends both messages and ends the search.
     */
    private void playEpisode(String filename)
    {
        // try every '-' in the filename as the separator between show and episode title
        for (int startPos = 0, pos = 0; (pos = filename.indexOf('-', startPos)) > 0; startPos = pos + 1)
        {
            // The loop ends when no '-' remains or the first one sits at index 0, so a name with
            // no '-' or starting with '-' tries no split at all.
            String showTitle = filename.substring(0,pos);
            // replace removes every ".mp3" in the episode part, not only the trailing extension.
            String episodeTitle = filename.substring(pos+1).replace(".mp3", "");
            // A null result means no show has this title, and the next '-' is tried.
            Element showElement = Catalog.getCatalog().getShowElementByTitle(showTitle);
            if(showElement != null)
            {
                String catalogXml = showElement.getAttribute("xml");
                Episode episode = Episode.findEpisode(getActivity(), catalogXml, episodeTitle);
                if (episode != null)
                {
                    // updateSettings runs before both messages are sent; the messages themselves
                    // carry no extras.
                    episode.updateSettings(getActivity());
                    Messaging.send(getActivity(), Messaging.MessageID.PLAY_SELECTED_EPISODE);
                    Messaging.send(getActivity(), Messaging.MessageID.DISPLAY_PLAYER_SCREEN);
                    // Ends the search at the first split that yields an episode; if none does,
                    // nothing plays and no message is sent.
                    return;
                }
            }
        }
    }

    private void updateStoredEpisodesListView()
    {
        // Passes the list to generateStoredEpisodeList and keeps its int result as the highlighted
        // index.
        currentlyPlayingEpisodeIndex = StoredEpisode.generateStoredEpisodeList(storedEpisodeList);
        // A new adapter makes the ListView reload every row from storedEpisodeList.
        filenamesListView.setAdapter(new StoredEpisodesAdapter());
        // Leaves up to three rows above the highlighted one: index 10 selects row 7, and index 1
        // selects row 0.
        filenamesListView.setSelection(Math.max(0, currentlyPlayingEpisodeIndex - 3));
        filenamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                playEpisode(storedEpisodeList.get(position).filename);
            }
        });
    }

    @Override
    public void onReceivedMessage(Messaging.MessageID messageID, Intent message)
    {
        switch (messageID)
        {
        }
    }

    private class StoredEpisodesAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return (storedEpisodeList.size());
        }

        @Override
        public Object getItem(int position)
        {
            return (storedEpisodeList.get(position));
        }

        @Override
        public long getItemId(int position)
        {
            return (position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            // A recycled row is reused when given; only a missing one is inflated.
            if (view == null)
            {
                LayoutInflater inflator = LayoutInflater.from(parent.getContext());
                view = inflator.inflate(R.layout.episode_list_row, null);
            }

            final StoredEpisode storedEpisode = storedEpisodeList.get(position);

            // The highlight follows the index from the most recent rebuild.
            boolean playing = currentlyPlayingEpisodeIndex == position;
            int color = playing ? Color.YELLOW : Color.WHITE;

            TextView textView1 = view.findViewById(R.id.text1);
            textView1.setText(storedEpisode.showTitle);
            textView1.setTextColor(color);

            TextView textView2 = view.findViewById(R.id.text2);
            textView2.setText(storedEpisode.episodeTitle);
            textView2.setTextColor(color);

            ImageView rightImageView = view.findViewById(R.id.rightImageView);
            rightImageView.setImageResource(android.R.drawable.ic_menu_delete);
            rightImageView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                // The path is baseDirectory joined directly to the filename, and
                                // the list is rebuilt whether or not delete succeeded.
                                new File(AudioFile.baseDirectory + storedEpisode.filename).delete();
                                updateStoredEpisodesListView();
                            }
                        }
                    };
                    makeSure(getString(R.string.delete) + " " + storedEpisode.episodeTitle + "?", listener);
                }
            });


            ImageView centerImageView = view.findViewById(R.id.centerImageView);
            // The shared row layout's center icon is hidden in this list.
            centerImageView.setVisibility(View.GONE);

            return (view);
        }
    }
}
