/*
 * Handles an incoming push intent and picks how to surface it from flags stored in prefs. When the
 * stored inForeground flag is "0", it posts a status-bar notification whose tap opens MainActivity
 * carrying the push extras. Otherwise it either plays a short sound, for a "message" push while
 * the stored chat flag is not "1", or broadcasts a "popupIntent" action carrying the type and id.
 * Both branches end by completing the wakeful intent.
 */
package com.velrorel.dandr.base;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrorel.dandr.R;

public class GcmIntentService extends IntentService {
    MainActivity mActivity;
    /**
     * Set to the current push's thisId before each notify, so it holds the id of the last posted
     * notification.
     */
    public int NOTIFICATION_ID = 1;


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        String message = intent.getStringExtra("message");
        String notifType = intent.getStringExtra("notifType");
        String thisId = intent.getStringExtra("thisId");
        String badge = intent.getStringExtra("badge");
        String sound = intent.getStringExtra("sound");
        String vibrate = intent.getStringExtra("vibrate");
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        
        // Any value other than "0", including the "" default when the flag was never stored, takes
        // the in-app branch below.
        String inForeground = PrefUtils.getFromPrefs(this, "inForeground", "");
        
        if(inForeground.equals("0")) {

	        if (!extras.isEmpty()) {
	            // Only MESSAGE_TYPE_MESSAGE posts a notification; other message types fall through
	            // and post nothing.
	            switch (messageType) {
	            	case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
	                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	                    Intent myintent = new Intent(this, MainActivity.class);
	
	                   
	                    myintent.putExtra("message", message);
	                    myintent.putExtra("notifType", notifType);
	                    myintent.putExtra("thisId", thisId);
	                    myintent.putExtra("badge", badge);
	                    myintent.putExtra("sound", sound);
	                    myintent.putExtra("vibrate", vibrate);
	                    
	                    // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task is
	                    // brought forward and gets the intent, instead of a new copy being
	                    // stacked.
	                    myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                                      Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                    // thisId must be a decimal integer string such as "57". Used as the
	                    // request code, it gives each id its own PendingIntent, and
	                    // FLAG_UPDATE_CURRENT refreshes the extras of one already made for that
	                    // id.
	                    PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(thisId), myintent,
	                            PendingIntent.FLAG_UPDATE_CURRENT);
	                    
	                    Uri soundFile = null;
	                    if(sound!=null && sound.equals("1")) {
	                    	soundFile = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	                    }

	                    // The pattern is delay then vibrate in milliseconds: {0,0} gives no
	                    // vibration, while {0,300} starts at once and vibrates for 300 ms.
	                    long v[] = {0,0};
	                    if(vibrate!=null && vibrate.equals("1")) {
	                    	v = new long[] {0,300};
	                    }
	                    
	
	                    // The light blinks 500 ms on and 500 ms off, and auto-cancel removes the
	                    // notification once it is tapped.
	                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	                            .setSmallIcon(R.drawable.ic_stat)
	                            .setContentIntent(contentIntent)
	                            .setContentTitle("D and R מותגים")
	                            .setContentText(message)
	                            .setSound(soundFile)
	                            .setAutoCancel(true)
	                            .setLights(0xff0000ff,500,500)
	                            .setVibrate(v);
	                    // A later push with the same thisId replaces the earlier notification,
	                    // while different ids stack separately.
	                    NOTIFICATION_ID = Integer.parseInt(thisId);
	                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	                    break;
	            }
	        }
        } else {
        	String isChatFragment = PrefUtils.getFromPrefs(this, "isChatFragment", "");
        	// When the stored chat flag is "1", or the type is not "message", the popup broadcast
        	// below is sent instead of the sound.
        	if(!isChatFragment.equals("1") && notifType.equals("message")) {
        		MediaPlayer mp = MediaPlayer.create(this, R.raw.newmessage);
        		// The player is kept nowhere else, so releasing it on completion frees it once the
        		// sound ends.
        		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        			public void onCompletion(MediaPlayer player) {
        				player.release();
        			}
        		});
        		mp.start();
        	} else {
	    		// Only receivers registered for the "popupIntent" action get this broadcast.
	    		Intent popupIntent = new Intent("popupIntent");
	    		popupIntent.putExtra("notifType", notifType);
	    		popupIntent.putExtra("thisId", thisId);

	    		getApplicationContext().sendBroadcast(popupIntent);
        	}
        }
        // Runs after both branches, so the wakeful intent is completed whichever path was taken.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


}
