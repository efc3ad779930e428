/*
 * Fills helpTextView by reading the raw help resource into a string and rendering it as HTML, once
 * the base layout has been inflated.
 */
package com.elrotix;

import android.text.Html;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class ScreenHelp extends Screen
{
    public ScreenHelp(FrameLayout frameLayout)
    {
        super(frameLayout, R.string.action_help, R.layout.screen_help, false);
    }

    @Override
    public void addScreen()
    {
        super.addScreen();
        TextView textView = (TextView) getView(R.id.helpTextView);
        InputStream inputStream;
        try
        {
            // On IOException the text view is left unchanged.
            inputStream = getResources().openRawResource(R.raw.help);
            // The buffer is sized by available() and filled by a single read call.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            inputStream.close();
            // new String(b) decodes the bytes with the platform's default charset.
            String html =  new String(b);
            textView.setText(Html.fromHtml(html));
        } catch (IOException e)
        {}
    }

    @Override
    public void removeScreen()
    {
        super.removeScreen();
    }
}
