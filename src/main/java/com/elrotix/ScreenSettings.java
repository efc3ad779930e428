/*
 * Builds the settings screen: after the base Screen setup, addScreen loads each control from the
 * shared OtrActivity.settings object. Each control gets a listener that writes the changed field
 * back and saves it at once with settings.write. The controls cover background brightness,
 * vibration, continuous play, portrait orientation, the new audio player and the episode limit. An
 * about line shows the app version. Nothing is cached locally, so every control reads and updates
 * the single shared settings instance.
 */
package com.elrotix;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ScreenSettings extends Screen {

	public ScreenSettings(FrameLayout frameLayout) {
		super(frameLayout, R.string.action_settings, R.layout.settings_layout, false);
	}

	@Override
	public void addScreen() {
		// Runs the base screen setup before any lookup below; the controls are then found under
		// contentFrameLayout.
		super.addScreen();

		View rootView = getActivity().findViewById(R.id.contentFrameLayout);

		SeekBar backgroundImageBrightnessSeekBar = rootView.findViewById(R.id.backgroundImageBrightnessSeekBar);
		// The bar starts at the stored brightness, and the same integer is saved back, so no
		// scaling happens here.
		backgroundImageBrightnessSeekBar.setProgress(OtrActivity.settings.backgroundBrightness);
		backgroundImageBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			  @Override
			  public void onStopTrackingTouch(SeekBar seekBar) {
					// Saving only when the drag ends gives one write per gesture instead of one
					// per progress step.
					OtrActivity.settings.backgroundBrightness = 
							backgroundImageBrightnessSeekBar.getProgress();
					OtrActivity.settings.write(getActivity());
			  }
			  
			  @Override
			  public void onStartTrackingTouch(SeekBar seekBar) {};
			  @Override
			  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {};
		});
		
		// Does the user allow vibration?
		final CheckBox okToVibrateCheckBox = rootView.findViewById(R.id.okToVibrateCheckBox);
		okToVibrateCheckBox.setChecked(OtrActivity.settings.okToVibrate);
		okToVibrateCheckBox.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// isChecked already holds the toggled state when onClick runs, so it is copied
		    	// straight into settings and saved.
		    	OtrActivity.settings.okToVibrate = okToVibrateCheckBox.isChecked();
		    	OtrActivity.settings.write(getActivity());
		   }
		});

		// Do we want to play episodes continuously?
		final CheckBox playEpisodesContinuouslyCheckBox = rootView.findViewById(R.id.playEpisodesContinuouslyCheckBox);
		playEpisodesContinuouslyCheckBox.setChecked(OtrActivity.settings.continuousPlay);
		playEpisodesContinuouslyCheckBox.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	OtrActivity.settings.continuousPlay = playEpisodesContinuouslyCheckBox.isChecked();
		    	OtrActivity.settings.write(getActivity());
		   }
		});
		
		// Do we want portrait orientation? Takes effect after a restart.
		final CheckBox isPortraitCheckBox = rootView.findViewById(R.id.isPortraitCheckBox);
		isPortraitCheckBox.setChecked(OtrActivity.settings.isPortrait);
		isPortraitCheckBox.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	OtrActivity.settings.isPortrait = isPortraitCheckBox.isChecked();
		    	OtrActivity.settings.write(getActivity());
		    	// The new orientation is saved but not applied now; the toast tells the user a
		    	// restart is needed.
		    	Utilities.showToast(getActivity(), getActivity().getString(R.string.restart_for_rotation), true);
		   }
		});
		
		// Do we want to use the new audio player, if available?
		final CheckBox useNewAudioPlayerCheckBox = rootView.findViewById(R.id.useNewAudioPlayerCheckBox);
		useNewAudioPlayerCheckBox.setChecked(OtrActivity.settings.useNewAudioPlayer);
		// When the new player is unavailable, the box still shows the stored value but is disabled
		// and gets no listener, so this setting cannot be changed here.
		if (OtrAudioManager.isNewPlayerAvailable()) {
			useNewAudioPlayerCheckBox.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	OtrActivity.settings.useNewAudioPlayer = 
			    			useNewAudioPlayerCheckBox.isChecked();
			    	OtrActivity.settings.write(getActivity());
			   }
			});
		} else {
			// New player is not available
			useNewAudioPlayerCheckBox.setEnabled(false);
		}

		// How many episodes do we want to keep?
		handleMaxEpisodesSpinner(rootView);

		//
		// Display the version number
		//
		String about = getActivity().getString(R.string.about);
		PackageManager manager = getActivity().getPackageManager();
		// Any failure in the package lookup is swallowed, and the about text is shown without a
		// version suffix.
		try {
			// Append version to about
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			about += " " + info.versionName;
		} catch (Exception e) {}
		TextView aboutTextView = rootView.findViewById(R.id.aboutTextView);
		aboutTextView.setText(about);
	}

	/**
	 * Sets up the spinner that chooses the maximum number of episodes to keep.
	 * @param rootView
	 */
	private void handleMaxEpisodesSpinner(View rootView) {
		final Spinner maxEpisodesSpinner = rootView.findViewById(R.id.maxEpisodesSpinner);
		// A position in this array is also the spinner position, so values[position] maps a chosen
		// row back to a count.
		final Integer[] values = new Integer[] {5, 10, 15, 20, 25, 30, 50};
		
		ArrayList<String> valueDescriptionList = new ArrayList<String>();
		for (int value: values) {
			valueDescriptionList.add(getString(R.string.keep_up_to) + " " + value + " " + 
					getString(R.string.episodes));
		}
		
		// Counts up to the position of the stored count; a stored 20, for example, stops the loop
		// at index 3.
		int selectedIndex = 0;
		for (int value: values) {
			if (value == OtrActivity.settings.maxEpisodeCount) {
				break;
			} else {
				selectedIndex++;
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, valueDescriptionList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxEpisodesSpinner.setAdapter(adapter);
		maxEpisodesSpinner.setSelection(selectedIndex);
		
		maxEpisodesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, 
		            int position, long id) {
		    	// Each selection stores the chosen count and saves it at once; picking the fifth
		    	// row, for example, stores 25.
		    	OtrActivity.settings.maxEpisodeCount = values[position];
		    	OtrActivity.settings.write(view.getContext());
		    }
		    
		    @Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
