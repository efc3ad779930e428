package com.elrotix;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;

public class OtrActivity extends AppCompatActivity implements Messaging.OnReceivedMessage {

	// Static instances of objects for the application
	public static Settings settings;
	public static MarkTable randomMarkTable;
    public static MarkTable heardMarkTable;
	public static FavoriteMarkTable favoriteMarkTable;

	private Menu menu;
	private Screen currentScreen;
	private FrameLayout contentFrameLayout;
	private Advertising advertising;
	private Messaging messaging;
	private ScreenPlayer playerScreen;
	private OtrAudioManager otrAudioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize static data items for the application
		MarkTable.context = this.getApplicationContext();
		randomMarkTable = new MarkTable("random.mt");
		heardMarkTable = new MarkTable("heard.mt");
		favoriteMarkTable = new FavoriteMarkTable();

		// Read settings from persistent storage
		settings = new Settings(this.getApplicationContext());

    // Define screen orientation based on the settings
		// Allow both portrait orientations or both landscape orientations, following the sensor
		if ( settings.isPortrait ) {
        // Sensor portrait allows both upright and upside-down portrait. Sensor landscape below
        // allows both landscape directions.
        this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
    } else {
      this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
    }
	  
		// The layout must be set before any findViewById call below.
		setContentView( R.layout.activity_otr );

		// Enable messaging
	    messaging = new Messaging( this );

	    // Determine which layout to use for the player screen
		int playerScreenLayout = settings.isPortrait ? R.layout.screen_player_portrait : R.layout.screen_player_landscape;
		
	    // Obtain a reference to the content frame layout in the view
		contentFrameLayout = findViewById( R.id.contentFrameLayout );

		// Use the standard navigation mode on the action bar
		this.getSupportActionBar().setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );

		// Every application must have a player screen; it is the first screen to display
		playerScreen = new ScreenPlayer( contentFrameLayout, playerScreenLayout );
		playerScreen.addScreen();
		currentScreen = playerScreen;

		// Initialize the audio playback service
		otrAudioManager = new OtrAudioManager(this, settings.useNewAudioPlayer);
	    
    // Display a warning message if logging is enabled
    if( Utilities.log( "Old Time Radio starting" ) )
			Utilities.showToast( this, "WARNING: Logging is enabled", true );
    
    // This runs after currentScreen is set to the player screen, because updateBackgroundImage
    // compares against it to choose the alpha.
    loadBackgroundImage();
		advertising = new Advertising( this, (LinearLayout)findViewById( R.id.adLinearLayout ) );
		// A missing or empty saved episode title triggers the welcome alert.
		if( ( settings.episodeTitle == null ) || ( settings.episodeTitle.length() < 1 ) )
			Utilities.showAlert( this, getString( R.string.welcome_caption ), getString( R.string.welcome_message ) );

	}

	/**
	 * Start listening for messages that will affect this activity
	 */
	@Override
	protected void onStart() {
		super.onStart();
        // Registered in onStart and unregistered in onStop, so messages are only handled while the
        // activity is visible. Keep the two calls paired.
        messaging.registerReceiver( this );
	}

	/**
	 * Stop listening for messages that will affect this activity
	 */
	@Override
	protected void onStop() {
		super.onStop();
        messaging.unregisterReceiver( this );
	}

	/**
	 * When the activity is destroyed, tell the audio playback service to terminate
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		otrAudioManager.onDestroy( this );
	}
	
	@Override
	public void onBackPressed() {
    // Back from the player screen closes the activity. From any other screen it returns to the
    // player.
    if ( currentScreen.equals( playerScreen ) ) {
    	this.finish();
    } else {
    	changeScreen( playerScreen );
    }
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu ) {
	  	// Kept so changeScreen can toggle item visibility later. changeScreen dereferences it
	  	// without a null check.
	  	this.menu = menu;		// Save reference to menu

		// Instantiate the menu and show it
		final MenuInflater inflater = getMenuInflater();

		// The menu that is displayed depends on whether the device is in portrait or landscape
    if ( settings.isPortrait ) {
    	inflater.inflate( R.menu.phone, menu );
    } else {
  		inflater.inflate( R.menu.tablet, menu );
    }

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
  	// Respond to the action bar's Up/Home button
    if ( item.getItemId() == android.R.id.home ) {
    	changeScreen( playerScreen );
			return true;
    } else if ( item.getItemId() == R.id.action_cached ) {
  		// Menu actions are broadcast rather than handled directly. They come back through
  		// onMessage, so they only take effect while the receiver is registered.
  		Messaging.send( getApplicationContext(), Messaging.MessageID.DISPLAY_STORED_EPISODES_SCREEN );
			return true;
  	} else if ( item.getItemId() == R.id.action_favorite_episodes ) {
      Messaging.send( getApplicationContext(), Messaging.MessageID.DISPLAY_FAVORITE_EPISODES_SCREEN );
      return true;
    } else if ( item.getItemId() == R.id.action_help ) {
  		Messaging.send( getApplicationContext(), Messaging.MessageID.DISPLAY_HELP_SCREEN );
			return true;
  	} else if ( item.getItemId() == R.id.action_about ) {
  		Messaging.send( getApplicationContext(), Messaging.MessageID.DISPLAY_ABOUT_SCREEN );
			return true;
  	} else if ( item.getItemId() == R.id.action_settings ) {
  		Messaging.send( getApplicationContext(), Messaging.MessageID.DISPLAY_SETTINGS_SCREEN );
			return true;
    }

  	return super.onOptionsItemSelected(item);
  }

	/**
	 * Change to the specified screen
	 * @param screen the screen to change to
	 */
	private void changeScreen( final Screen screen ) {
		// Remove the current screen from the screen
		if ( currentScreen != null )
			currentScreen.removeScreen();

		// Add the new screen to the screen and make it current
		screen.addScreen();
		currentScreen = screen;

		getSupportActionBar().setTitle( screen.getTitle() );

		// Set the visibility of the action items on the menu bar
		if( screen.equals( playerScreen ) ) {
			getSupportActionBar().setDisplayHomeAsUpEnabled( false );
			menu.findItem(R.id.action_cached).setVisible(true);
      menu.findItem(R.id.action_favorite_episodes).setVisible(true);
			menu.findItem(R.id.action_settings).setVisible(true);
			menu.findItem(R.id.action_help).setVisible(true);
			menu.findItem(R.id.action_about).setVisible(true);

			// The ad strip is transparent over the player background and black on every other
			// screen.
			OtrActivity.this.findViewById( R.id.adLinearLayout ).setBackgroundColor( Color.TRANSPARENT );
			// Returning to the player may trigger a download if the image file is not stored yet.
			loadBackgroundImage();
      Messaging.send(this, Messaging.MessageID.UPDATE_STATUS_TEXT_WITH_TIME);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
			OtrActivity.this.findViewById( R.id.adLinearLayout ).setBackgroundColor( Color.BLACK );

			menu.findItem(R.id.action_cached).setVisible(false);
      menu.findItem(R.id.action_favorite_episodes).setVisible(false);
			menu.findItem(R.id.action_settings).setVisible(false);
			menu.findItem(R.id.action_help).setVisible(false);
			menu.findItem(R.id.action_about).setVisible(false);

			// On non-player screens this reloads the bitmap but leaves alpha at 0, so the
			// background is hidden.
			updateBackgroundImage();
		}
	}
	
	/**
	 * Defines the appropriate behavior for user interface messages
	 * @param message the identifier for the message
	 * @param args any arguments or data needing to be communicated with the message
	 */
	@Override
	public void onReceivedMessage(Messaging.MessageID message, Intent args) {
		onMessage(message, args);
	}
	
	/**
	 * Respond to a broadcast Intent message for this activity
	 * @param message the message received
	 * @param args any arguments or data communicated with the message
	 */
	private void onMessage( final Messaging.MessageID message, Intent args ) {
		switch ( message ) {
			case DISPLAY_PLAYER_SCREEN:
			changeScreen( playerScreen );
			break;

		case DISPLAY_SELECT_ACTIVITY:
		    // If the catalog is not valid, the request is ignored with no feedback.
		    if( Catalog.getCatalog().isValid() )
		    	startActivity( new Intent( this, SelectActivity.class ) );
		  break;

		case DISPLAY_HELP_SCREEN:
			// Secondary screens are created fresh each time they are shown. Only the player screen
			// instance is reused.
			changeScreen( new ScreenHelp( contentFrameLayout ) );
		  break;

		case DISPLAY_ABOUT_SCREEN:
			changeScreen( new ScreenAbout( contentFrameLayout ) );
		  break;
		  
		case DISPLAY_SETTINGS_SCREEN:
			changeScreen( new ScreenSettings( contentFrameLayout ) );
		  break;

		case DISPLAY_STORED_EPISODES_SCREEN:
			changeScreen( new ScreenCachedEpisodes( contentFrameLayout ) );
		  break;

    case DISPLAY_FAVORITE_EPISODES_SCREEN:
      changeScreen( new ScreenFavoriteEpisodes( contentFrameLayout ) );
      break;

		case DISPLAY_SHOW_INFORMATION:
			// A null or empty URL shows a toast instead of launching the browser.
			if ((settings.showInfoUrl == null) || (settings.showInfoUrl.length() < 1)) {
				Toast.makeText(this, R.string.no_show_information, Toast.LENGTH_LONG).show();
			} else {
				// Open the show information page in the browser
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(settings.showInfoUrl));
				startActivity(intent);
			}
			break;

		case UPDATE_BACKGROUND_IMAGE:
	    	loadBackgroundImage();
		  break;

		case SHOW_TOAST:
			// The sender must supply extras containing a "toastMsg" string.
			String toastMsg = args.getExtras().getString("toastMsg");
			Utilities.showToast(this.getApplicationContext(), toastMsg, false);
			break;

		case SHOW_ALERT:
			Utilities.showAlert(this, args.getStringExtra("caption"), args.getStringExtra("message"));
			break;

		default:
      break;
    }
	}

	/**
	 * Retrieve the background image from the server on the Internet and update the screen
	 */
	private void loadBackgroundImage() {
		final File imageFile = getFileStreamPath( settings.backgroundImage );
		// The image lives in the app's private files directory. It is downloaded only when
		// missing, on a separate thread so the network call stays off the UI thread.
		if ( getFileStreamPath(settings.backgroundImage).exists() ) {
			updateBackgroundImage();
		} else {
			final Thread thread = new Thread() {
			 	public void run() {
					 try {
				     String urlStr = "https://images.example/ElroTix/Downloads/Images/" +
						     settings.backgroundImage;
						 Utilities.GetRemoteFile( getApplicationContext(), urlStr, settings.backgroundImage );
				} catch ( Exception e ) {
					e.printStackTrace();
						 imageFile.delete();		// Deletion of corrupted file
			   	}

				// View updates must run on the UI thread. This runs even after a failed download,
				// and then finds no file and leaves the image hidden.
				runOnUiThread( new Runnable() {
					public void run() {
						updateBackgroundImage();
					}
				});
			}
			};
			thread.start();
		}
	}

	/**
	 * Update the screen with the background image
	 */
	private void updateBackgroundImage() {
		ImageView imageView = findViewById( R.id.backgroundImageView );
		// The image is hidden first so that every early return below leaves it invisible rather
		// than showing a stale bitmap.
		imageView.setAlpha( 0 );
		if ( ( settings.backgroundImage == null ) || ( settings.backgroundImage.length() < 1 ) ) 
			return;
		
		// Attempt to load the image
		Bitmap bitmap = null;
		try {
			if ( getFileStreamPath(settings.backgroundImage).exists() ) {
				FileInputStream fis = openFileInput(settings.backgroundImage);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			}
		} catch ( Exception e ) {
		}

		// Verify that the image loaded
		if (bitmap == null) {
			return;
		}

		// Only display the background image on the player screen
		int alpha = 0;
		if ( currentScreen.equals( playerScreen ) )
			alpha = ( settings.backgroundBrightness * 255 ) / 100;
		imageView.setAlpha( alpha );
		imageView.setImageBitmap( bitmap );
	}
	
}
