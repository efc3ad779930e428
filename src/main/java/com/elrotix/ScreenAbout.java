/*
 * Shows the about text with the app's version name appended, set once the base class has inflated
 * screen_about; it creates no Messaging.
 */
package com.elrotix;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

public class ScreenAbout extends Screen
{
    public ScreenAbout(FrameLayout frameLayout)
    {
        super(frameLayout, R.string.action_about, R.layout.screen_about, false);
    }

    @Override
    public void addScreen()
    {
        super.addScreen();
        String aboutString = getActivity().getString(R.string.about);
        PackageManager pm = getActivity().getPackageManager();
        try
        {
            // If the package lookup throws, the exception is swallowed and the text is shown
            // without a version.
            PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(),0);
            aboutString += " " + info.versionName;
        }
        catch (Exception e)
        {
        }
        // Must run after super.addScreen, which inflates the layout holding aboutTextView.
        getTextView(R.id.aboutTextView).setText(aboutString);
    }

    @Override
    public void removeScreen()
    {
        super.removeScreen();
    }
}
