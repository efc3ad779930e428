/*
 * Connects the settings layout's views to the stored preferences. The init block finds each view,
 * sets each switch from storage and writes the new state back on every toggle. The seek bar picks
 * a sleep timer in steps of 15 minutes: the label follows the drag, and the seconds are stored
 * only when the touch is released. The listener is attached before the saved progress is restored,
 * and a direct call to updateSleepTimerText then makes sure the label is set even if no change
 * callback runs.
 */
package com.briravik.otr_kotlin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

class SettingsScreen(val settingsLayout: LinearLayout) {

  var continuousPlaySwitch: Switch
  var downloadThenPlaySwitch: Switch
  var sleepTimerTextView: TextView
  var sleepSeekBar: SeekBar
  var aboutTextView: TextView
  var privacyPolicyButton: TextView

  /**
   * Progress 0 shows the disabled string. Any other step shows progress times 15 minutes, for
   * example 3 shows "45 minutes".
   */
  private fun updateSleepTimerText(screen: SettingsScreen, context: Context) {
    if (screen.sleepSeekBar.progress == 0) {
      screen.sleepTimerTextView.text = context.getString(R.string.disabled)
    } else {
      screen.sleepTimerTextView.text = "${screen.sleepSeekBar.progress * 15} minutes"
    }
  }

  init {
    val context = settingsLayout.context

    continuousPlaySwitch = settingsLayout.findViewById(R.id.continuousPlaySwitch)
    downloadThenPlaySwitch = settingsLayout.findViewById(R.id.downloadThenPlaySwitch)
    sleepTimerTextView = settingsLayout.findViewById(R.id.sleepTimerTextView)
    sleepSeekBar = settingsLayout.findViewById(R.id.sleepSeekBar)
    aboutTextView = settingsLayout.findViewById(R.id.aboutTextView)
    privacyPolicyButton = settingsLayout.findViewById(R.id.privacyPolicyTextView)
    aboutTextView.text = "Acme Apps\n" +
            "Copyright \u00a9 2023\n" +
            "Version 6.2.2"

    continuousPlaySwitch.isChecked = getContinousPlay(context)
    continuousPlaySwitch.setOnCheckedChangeListener { _, isChecked ->
      setContinousPlay(context, isChecked)
    }

    downloadThenPlaySwitch.isChecked = getDownloadThenPlay(context)
    downloadThenPlaySwitch.setOnCheckedChangeListener { _, isChecked ->
      setDownloadThenPlay(context, isChecked)
    }

    // Nine steps, 0 to 8, so the longest timer is 8 × 15 = 120 minutes.
    sleepSeekBar.max = 8
    sleepSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {


        // Only the label changes while the bar is dragged; storage waits for onStopTrackingTouch.
        updateSleepTimerText(this@SettingsScreen, context)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}

      override fun onStopTrackingTouch(seekBar: SeekBar) {

        updateSleepTimerText(this@SettingsScreen, context)

        // For example, progress 4 gives 4 × 15 × 60 = 3600 seconds.
        val sleepTimerSeconds = sleepSeekBar.progress * 15 * 60

        setSleepTimerSeconds(context, sleepTimerSeconds)

        // The shared observable value is replaced only when it is above zero. When it is zero it
        // stays zero, and the new duration is kept only in storage.
        if (getOtrObservableData().sleepTimerSeconds > 0) {
          getOtrObservableData().sleepTimerSeconds = sleepTimerSeconds
        }
      }
    })

    // set current values
    sleepSeekBar.progress = getSleepTimerSeconds(context) / 15 / 60

    updateSleepTimerText(this, context)


    // Opens the policy page with an ACTION_VIEW intent, which hands the link to whatever app
    // handles web links.
    privacyPolicyButton.setOnClickListener {
      val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.freeprivacypolicy.com/live/00000000-0000-0000-0000-000000000000"))
      settingsLayout.context.startActivity(browserIntent)
    }
  }
}
