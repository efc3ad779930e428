/*
 * Base for screens drawn into a FrameLayout. addScreen clears the frame, registers the optional
 * Messaging receiver and inflates the layout. removeScreen unregisters it and clears the frame. A
 * Messaging object exists only when the first constructor gets addMessaging true; the string-title
 * constructor never creates one. Subclasses call super in their overrides and then use the
 * protected getters to reach views inside the frame.
 */
package com.elrotix;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class Screen implements Messaging.OnReceivedMessage
{
    private FrameLayout frameLayout;
    private String title;
    private int layoutId;
    protected Messaging messaging;

    public Screen(FrameLayout frameLayout, int titleId, int layoutId, boolean addMessaging)
    {
        this.frameLayout = frameLayout;
        // The title is resolved once, at construction, from the frame's Context.
        this.title = frameLayout.getContext().getString(titleId);
        this.layoutId = layoutId;
        if (addMessaging)
            this.messaging = new Messaging(this);
    }

    public Screen(FrameLayout frameLayout, String title, int layoutId)
    {
        this.frameLayout = frameLayout;
        this.title = title;
        this.layoutId = layoutId;
    }

    public String getTitle()
    {
        return title;
    }

    public void addScreen()
    {
        frameLayout.removeAllViews();
        // messaging is null when the screen was built without it, and then registration is
        // skipped.
        if(messaging != null)
            messaging.registerReceiver(getActivity());
        inflate();
    }

    public void removeScreen()
    {
        if (messaging != null)
            messaging.unregisterReceiver(getActivity());
        frameLayout.removeAllViews();
    }

    @Override
    public void onReceivedMessage(Messaging.MessageID messageID, Intent message)
    {
    }

    private void inflate()
    {
        FrameLayout contentFrame = getActivity().findViewById(R.id.contentFrameLayout);
        // Passing contentFrame as the parent with attachToRoot false lets the layout params come
        // from it, and addView then attaches the view once.
        contentFrame.addView(getActivity().getLayoutInflater().inflate(layoutId, contentFrame, false));
    }

    // getters
    protected OtrActivity getActivity()
    {
        // Assumes the frame's Context is an OtrActivity; any other Context makes this cast throw
        // ClassCastException.
        return ((OtrActivity) frameLayout.getContext());
    }
    
    protected Resources getResources()
    {
        return(getActivity().getResources());
    }

    protected View getView(int id)
    {
        // Searches only inside frameLayout and returns null when the id is absent.
        return frameLayout.findViewById(id);
    }

    protected ImageView getImageView(int id)
    {
        // The generic return type of findViewById lets these typed getters skip a cast.
        return frameLayout.findViewById(id);
    }

    protected TextView getTextView(int id)
    {
        return frameLayout.findViewById(id);
    }

    protected CheckBox getCheckBox(int id)
    {
        return frameLayout.findViewById(id);
    }

    protected SeekBar getSeekBar(int id)
    {
        return frameLayout.findViewById(id);
    }

    protected String getString(int id)
    {
        return (frameLayout.getContext().getString(id));
    }
}
