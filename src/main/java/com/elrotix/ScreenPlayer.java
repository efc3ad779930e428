/*
 * Player screen that connects the transport buttons and seek bar to Messaging broadcasts, and
 * updates the status text, seek bar and play/pause icons from incoming messages. Long presses on
 * back and forward ask for confirmation before sending PLAY_SELECTED_EPISODE or PLAY_NEXT_EPISODE.
 * seekBarIsDragging is shared by the seek bar listener and the message handler, so incoming
 * position and status updates do not overwrite what the user is dragging. isPlaying remembers the
 * last reported state so the icons are correct each time the views are bound again in addScreen.
 */
package com.elrotix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ScreenPlayer extends Screen {

	TextView statusTextView;

	ImageView micImageView;
	ImageView randomImageView;
	ImageView infoImageView;
	ImageView backImageView;
	ImageView playPauseImageView;
	ImageView forwardImageView;

	SeekBar seekBar;
	/**
	 * True from onStartTrackingTouch until onStopTrackingTouch.
	 */
	boolean seekBarIsDragging = false;
	
	/**
	 * Last state reported by PLAYING or NOT_PLAYING; applied to the icons whenever setupHandlers
	 * runs.
	 */
	boolean isPlaying = false;

	//=========================================================================

	View.OnLongClickListener backImageViewLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			
			DialogInterface.OnClickListener dialogClickListener = 
						new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					switch (which) {
						
						case DialogInterface.BUTTON_POSITIVE:
							
							// On Yes the screen asks for the selected episode to be played, which
							// the dialog presents as a restart.
							Messaging.send(getActivity(), 
														Messaging.MessageID.PLAY_SELECTED_EPISODE);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							
							break;
					}
				}
			};
			
			new AlertDialog.Builder(getActivity()).setMessage("Restart this episode?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener)
					.show();

			// Returning true consumes the long press, so the plain click listener does not also
			// send BUTTON_SKIP_BACK.
			return true;
		}
	};

	//-------------------------------------------------------------------------

	View.OnLongClickListener forwardImageViewLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			
			DialogInterface.OnClickListener dialogClickListener = 
						new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					switch (which) {
						
						case DialogInterface.BUTTON_POSITIVE:
							
							Messaging.send(getActivity(), 
														Messaging.MessageID.PLAY_NEXT_EPISODE);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							
							break;
					}
				}
			};
			
			new AlertDialog.Builder(getActivity()).setMessage("Play next episode?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener)
					.show();

			// Consumes the long press so BUTTON_SKIP_AHEAD is not also sent.
			return true;
		}
	};

	//-------------------------------------------------------------------------

	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = 
						new SeekBar.OnSeekBarChangeListener() {

 		public void onProgressChanged(SeekBar seekBar, int progress, 
                                					        boolean fromUser) {
        	
        	//If duration > 0 then an episode is loaded

        	if (seekBar.getMax() > 0 && seekBarIsDragging) {

        		// While dragging with a nonzero max, the status line shows the dragged position
        		// over the maximum, each formatted by Utilities.minSec.
        		setStatusText(Utilities.minSec(seekBar.getProgress()) +
                                                            "/" +
                                            Utilities.minSec(seekBar.getMax()));
        	}
    	}

    	//-------------------------------------------------------------------------

 		public void onStartTrackingTouch(SeekBar seekBar) {
        
        	seekBarIsDragging = true;
    	}
    
    	//-------------------------------------------------------------------------

 		public void onStopTrackingTouch(SeekBar seekBar) {
        
        	// Cleared before sending so updates arriving after the seek are shown again.
        	seekBarIsDragging = false;

            Intent intent = new Intent();
            // The seek bar's progress is sent as the "msec" extra, so progress and max are treated
            // as milliseconds.
            intent.putExtra("msec", seekBar.getProgress());
        	Messaging.send(getActivity(), Messaging.MessageID.SEEK_TO, intent);
    	}
	};

	//=========================================================================

	/**
	 * The screen's messaging is registered by Screen while the screen is shown.
	 */
	public ScreenPlayer(FrameLayout frameLayout, int layoutId) {

		super(frameLayout, R.string.app_name, layoutId, true);
	}

	@Override
	public void addScreen() {

		super.addScreen();

		// Views are looked up again each time the screen is added, so the fields and listeners
		// refer to the views currently in the content frame.
		setupHandlers(getActivity().findViewById(R.id.contentFrameLayout));
	}

	//-------------------------------------------------------------------------
	
	private void setStatusText(String updatedStatusText) {

		// Calls are ignored until the fragment is attached and setupHandlers has found the status
		// view.
		if (getActivity() != null && statusTextView != null) {

			// Each non-empty setting gets its own line before the status; with show title "X", an
			// empty episode title, air date "D" and status "S", the text is "X\nD\nS".
			StringBuffer sb = new StringBuffer();

			if (OtrActivity.settings.showTitle.length() > 0) {

				sb.append(OtrActivity.settings.showTitle);
				sb.append("\n");
			}

			if (OtrActivity.settings.episodeTitle.length() > 0) {
				
				sb.append(OtrActivity.settings.episodeTitle);
				sb.append("\n");
			}

			if (OtrActivity.settings.episodeAirDate.length() > 0) {

				sb.append(OtrActivity.settings.episodeAirDate);
				sb.append("\n");
			}

			sb.append(updatedStatusText);

			statusTextView.setText(sb.toString());
		}
	}

	//-------------------------------------------------------------------------

	private void setupHandlers(View rootView) {

		micImageView = rootView.findViewById(R.id.micImageView);
		randomImageView = rootView.findViewById(R.id.randomImageView);
		infoImageView = rootView.findViewById(R.id.infoImageView);
		backImageView = rootView.findViewById(R.id.backImageView);
		playPauseImageView = rootView.findViewById(R.id.playPauseImageView);
		forwardImageView = rootView.findViewById(R.id.forwardImageView);
		
		seekBar = rootView.findViewById(R.id.positionSeekBar);

		statusTextView = rootView.findViewById(R.id.statusTextView);

		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

		infoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vibrate();

				Messaging.send(getActivity(), Messaging.MessageID.DISPLAY_SHOW_INFORMATION);
			}
		});

		micImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vibrate();

				Messaging.send(getActivity(), Messaging.MessageID.DISPLAY_SELECT_ACTIVITY);
			}
		});

		randomImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vibrate();

				Messaging.send(getActivity(), Messaging.MessageID.PLAY_RANDOM_EPISODE);
			}
		});

		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vibrate();
				
				Messaging.send(getActivity(), Messaging.MessageID.BUTTON_SKIP_BACK);
			}
		});
		
		backImageView.setOnLongClickListener(backImageViewLongClickListener);
		
		playPauseImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vibrate();

				Messaging.send(getActivity(), Messaging.MessageID.BUTTON_PLAY_PAUSE);
			}
		});

		forwardImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vibrate();

				Messaging.send(getActivity(), Messaging.MessageID.BUTTON_SKIP_AHEAD);
			}
		});

		forwardImageView.setOnLongClickListener(forwardImageViewLongClickListener);

		// Restores the icons from the remembered state, because the freshly bound views start with
		// their layout defaults.
		updateMicAndPlayPauseButton(isPlaying);
	}

	//-------------------------------------------------------------------------

	private void vibrate() {

		// A 25 ms pulse, only when the vibrate setting is on.
		if (OtrActivity.settings.okToVibrate) {

			Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(25);
		}
	}

	//-------------------------------------------------------------------------

	private void updateMicAndPlayPauseButton(boolean isPlaying) {

		if (isPlaying) {

			micImageView.setImageResource(R.drawable.mic_on_the_air);
			playPauseImageView.setImageResource(R.drawable.pause);
		}
		else {

			micImageView.setImageResource(R.drawable.mic_off_the_air);
			playPauseImageView.setImageResource(R.drawable.play);
		}
	}

	//=========================================================================

	@Override
	public void onReceivedMessage(Messaging.MessageID msgId, Intent intent) { 
    	
    	switch (msgId) {

    		case UPDATE_STATUS_VIEW:

                // Status updates are dropped while dragging so the drag readout from
                // onProgressChanged stays visible.
                if (!seekBarIsDragging) {

                    //Get the status text sent to the UI
				    
				    Bundle extras = intent.getExtras();
				    String updatedStatus = extras.getString("statusText");
            	    setStatusText(updatedStatus);
                }

    			break;

    		case UPDATE_SEEK_BAR:

				//Get seek bar position sent to the UI

				Bundle extras = intent.getExtras();
				int progress = extras.getInt("progress");
                // While the user drags, the incoming position is not applied, so the bar stays
                // under the finger.
                if (seekBarIsDragging) {
                	progress = seekBar.getProgress();
                }
                else {
					seekBar.setProgress(progress);
                }

				int duration = extras.getInt("duration");
                // The max changes only for durations above 0 and below 7,200,000 ms (two hours);
                // 5,400,000 is accepted, while 0 or 8,000,000 leave the previous max in place.
                if (duration > 0 && duration < 2 * 60 * 60 * 1000) {
					seekBar.setMax(intent.getExtras().getInt("duration"));
                }

    			break;

			case PLAYING:

				// The icons change now and the flag is kept so a later setupHandlers shows the
				// same state.
				updateMicAndPlayPauseButton(true);
				isPlaying = true;

    			break;

    		case NOT_PLAYING:

				updateMicAndPlayPauseButton(false);
				isPlaying = false;

    			break;
    			
    		default:
    			break;
    	}
    }
}
