/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while Radio91818 is started.
 * Both actions are matched, but neither branch changes the activity.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91818$SetRingtoneReceiver extends BroadcastReceiver {

  final Radio91818 activity;

  public Radio91818$SetRingtoneReceiver(Radio91818 audioActivity) {
    this.activity = audioActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
    }
  }

}
