package net.obnetec.music.rap.Instrumental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	  @Override
	  public void onReceive(Context context, Intent intent) {
	  }
	
}
