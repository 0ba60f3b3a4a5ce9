/*
 * Tracks the cache service's lifetime for Radio91816. Connecting stores the service, sets
 * serviceReady and queues a load of the named cache file. Disconnecting clears the flag and then
 * the reference.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
   final Radio91816 radio;

   CacheServiceConnection4(Radio91816 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.radio.serviceReady = true;
      // The load is queued right after binding, so each new connection queues one load.
      this.radio.audioCacheService.queueLoad("Radio91816_cache.dat");
      this.radio.getRepeatMode();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      Radio91816 activity = this.radio;
      this.radio.serviceReady = false;
      // The cache service is dropped after the ready flag has been cleared.
      activity.audioCacheService = null;
      this.radio.getRepeatMode();
   }
}
