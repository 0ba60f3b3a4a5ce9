package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** BroadcastReceiver for broadcasts from the audio cache service. */
public class Radio91818$AudioCacheServiceReceiver extends BroadcastReceiver {

  Radio91818 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Does nothing with the broadcast.
    Radio91818 radio = activity;
  }
}
