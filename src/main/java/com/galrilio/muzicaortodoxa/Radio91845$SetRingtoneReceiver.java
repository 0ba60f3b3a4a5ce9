/*
 * Listens for the two SetRingtoneService result broadcasts while the activity is started; both
 * branches are empty, so neither result changes anything on screen.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91845$SetRingtoneReceiver 
extends BroadcastReceiver
{
    /**
     * onReceive never reads this reference.
     */
    final Radio91845 radio;

    public Radio91845$SetRingtoneReceiver ( final Radio91845 activity )
    {
	    super();
	    radio = activity;
    }

    @Override
    public void onReceive (Context context, Intent intent) 
    {
		String action = intent.getAction();

		if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals (action))
		    ;
		else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals (action))
			;
    }
	}
