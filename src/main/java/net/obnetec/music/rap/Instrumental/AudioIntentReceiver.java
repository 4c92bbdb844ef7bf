/*
 * Turns the system's audio-becoming-noisy broadcast, sent for example when headphones are
 * unplugged, into a pause request to AudioService; other actions are ignored.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class AudioIntentReceiver extends BroadcastReceiver {

	  @Override
	  public void onReceive(Context context, Intent intent) {
		  if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			  context.startService(new Intent(AudioService.ACTION_PAUSE, null, context, AudioService.class));
		  }
	  }
	
}
