/*
 * Runs an Android service that keeps a map of audio URIs to local cache entries, downloads audio
 * into that cache, and saves or loads that map as named cache files. Start commands and public
 * methods hand the work to three other services: FileDownloader fetches files, AudioCacheSaver
 * writes the map and AudioCacheLoader reads one back. Each helper reports back by broadcast to a
 * receiver registered in onCreate. That receiver matches the reported file name or URI against the
 * service's shared state, updates the map and re-broadcasts the outcome under AudioCache actions.
 * Switching cache files is ordered: queueLoad first saves the loaded file, and the saver receiver
 * starts the queued load only when that save ends. The PendingLoad methods forward to the map and
 * fall back to neutral values once onDestroy has cleared it.
 */
package com.galrilio.muzicaortodoxa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PendingLoad {
	
	/**
	 * Name of the cache file most recently loaded. onDestroy saves the map under it, and queueLoad
	 * saves it before switching. Empty means nothing has been loaded in this instance, so
	 * queueLoad loads directly.
	 */
	String pendingSaveName = "";
	/**
	 * Cache file waiting for the current save to end. The saver receiver starts it when a result
	 * arrives for savingFileName, and it is cleared once that load starts or completes.
	 */
	String pendingLoadName = "";

    boolean saving;
    /**
     * Name of the save in progress, used to ignore saver broadcasts for any other file. It is
     * reset to empty when a matching result arrives, so the same name can be saved again later.
     */
    String savingFileName;
	
	/**
	 * Turns AudioCacheSaver results into AudioCache broadcasts. SAVED, CANCELLED and ERROR all end
	 * the save the same way and then start any queued load, so a failed or cancelled save still
	 * lets the file switch go ahead.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

	    final AudioCacheService service;
	    
	    public AudioCacheSaverReceiver(AudioCacheService service) {
	    	this.service = service;
	    }
	    
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.galrilio.muzicaortodoxa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
	            // Only the save this service last started counts. A result naming another file,
	            // for example one superseded by a later startSaving call, leaves state untouched.
	            if (fileName != null && fileName.equals(service.savingFileName)) {
	            	service.broadcastSaved(fileName);
	            	
	            	service.saving = false;
	            	service.savingFileName = "";
	            	// Load any pending loads
	            	if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
	            		service.startLoading(service.pendingLoadName);
	            		service.pendingLoadName = "";
	            	}
	            }
	        }
	        else if ("com.galrilio.muzicaortodoxa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
	            if (fileName != null && fileName.equals(service.savingFileName)) {
	            	service.broadcastCancelled(fileName);
	            	
	            	service.saving = false;
	            	service.savingFileName = "";
	            	// Load any pending loads
	            	if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
	            		service.startLoading(service.pendingLoadName);
	            		service.pendingLoadName = "";
	            	}
	            }
	        }
	        else if ("com.galrilio.muzicaortodoxa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
	            if (fileName != null && fileName.equals(service.savingFileName)) {
	            	service.broadcastError();
	            	
	            	service.saving = false;
	            	service.savingFileName = "";
	            	// Load any pending loads
	            	if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
	            		service.startLoading(service.pendingLoadName);
	            		service.pendingLoadName = "";
	            	}
	            }
	        }
		}
	    
	}
	
	/**
	 * Applies AudioCacheLoader results. Only LOADED changes the map; CANCELLED and ERROR just
	 * report and clear the loading state, leaving the previous map in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	    final AudioCacheService service;
	    
	    public AudioCacheLoaderReceiver(AudioCacheService service) {
	    	this.service = service;
	    }
	    
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.galrilio.muzicaortodoxa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	            String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
	            if (fileName != null && fileName.equals(service.loadingFileName)) {
	            	// The loaded file becomes the one saved on destroy or before the next queued
	            	// switch.
	            	service.pendingSaveName = fileName;
	            	// Update the cache from the loaded cache
	            	service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("com.galrilio.muzicaortodoxa.extra.AUDIO_CACHE");
	            	// Remove from pending loads, if necessary
	            	if (fileName.equals(service.pendingLoadName)) {
	            		service.pendingLoadName = "";
	            	}
	            	// Listen to the loaded cache, then broadcast loaded
	            	service.cacheMap.setListener(new CacheLoaderListener(this));
	            	service.broadcastLoaded(fileName);
	            	
	            	service.loading = false;
	            	service.loadingFileName = "";
	            }
	        }
	        else if ("com.galrilio.muzicaortodoxa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
	            if (fileName != null && fileName.equals(service.loadingFileName)) {
	            	service.broadcastCancelled(fileName);
	            	
	            	service.loading = false;
	            	service.loadingFileName = "";
	            }
	        }
	        else if ("com.galrilio.muzicaortodoxa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
	            if (fileName != null && fileName.equals(service.loadingFileName)) {
	            	service.broadcastError();
	            	
	            	service.loading = false;
	            	service.loadingFileName = "";
	            }
	        }
		}
	    
	}
	
	/**
	 * Mirrors FileDownloader progress into the map and re-broadcasts it. Events for URIs the
	 * current map does not track are dropped, including entries missing from a newly loaded map,
	 * so they never create or change entries.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;
		
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
	        if ("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && service.cacheMap.isTracked(fromUri)) {
					String toPath = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.TO_PATH");
					service.cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
	        }
	        // Marks the entry as cached before setting DOWNLOADED. It then passes the downloader's
	        // AUTOPLAY flag through unchanged, defaulting to false when absent.
	        if ("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && service.cacheMap.isTracked(fromUri)) {
					String toPath = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.TO_PATH");
					service.cacheMap.setCached(fromUri, true);
					service.cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
	        }
	        else if ("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && service.cacheMap.isTracked(fromUri)) {
	            	service.cacheMap.setStatus(fromUri, CacheState.CANCELLED);
				}
	        }
	        else if ("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && service.cacheMap.isTracked(fromUri)) {
	            	service.cacheMap.setStatus(fromUri, CacheState.ERROR);
	            	
	            	// A non-empty message goes out in the FILE extra of the ERROR broadcast.
	            	// Otherwise the general error is sent with FILE empty.
	            	String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						service.broadcastFileError(errorMessage);
					} else {
						service.broadcastError();
					}
				}
	        }
		}
		
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private final Handler handler = new Handler();
	
	boolean loading;
	/**
	 * Name of the load in progress; loader broadcasts for other names are ignored. A startLoading
	 * call with a different name replaces it, so results of the older load are then dropped.
	 */
	String loadingFileName;
	
	/**
	 * Sends the map itself as a parcelable extra, together with the target name, to
	 * AudioCacheSaver. Empty names, a null map and a repeat of the save already in progress are
	 * ignored. The cast requires cacheMap to be an AudioCacheMap.
	 */
	private void startSaving(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null 
				&& !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}
	
	/**
	 * Asks AudioCacheLoader to read the named file; the map is only replaced when LOADED arrives.
	 * It requires a non-null map even though none is sent, and ignores a repeat of the load
	 * already in progress.
	 */
	final void startLoading(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null 
				&& !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			
			// Remove the pending load if it's the current load
			if (fileName.equals(pendingLoadName)) {
				pendingLoadName = "";
			}
		}
	}
	
	/**
	 * Sends ERROR with an empty FILE extra, the form used when neither a file nor a message is
	 * known.
	 */
	void broadcastError() {
		// Broadcast general error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
	
	// Broadcasts
	
	void broadcastStatusChange(String fileName, CacheState status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name string, for example DOWNLOADING, not as the
		// enum itself.
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FILE", fileName);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FILENAME", fileName);
		
		sendBroadcast(broadcastIntent);
    }
	
	void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Shares the ERROR action with broadcastError but puts the message text, not a file name, in
	 * the FILE extra. The two-argument overload further down uses ERROR_MESSAGE and FILE
	 * separately instead.
	 */
	void broadcastFileError(String error) {
        // Broadcast general error
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FILE", error);
        sendBroadcast(broadcastIntent);
    }
	
	/**
	 * The PendingLoad methods from here on forward to cacheMap. Once onDestroy has set it to null,
	 * queries return false, NONE, an empty string or CacheItem.empty(), and setters do nothing.
	 */
	@Override
	public boolean isTracked(String uri) {
		return cacheMap != null ? cacheMap.isTracked(uri) : false;
	}



	@Override
	public boolean isDownloaded(String uri) {
		return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
	}



	@Override
	public CacheState getStatus(String uri) {
		return cacheMap != null ? cacheMap.getStatus(uri) : CacheState.NONE;
	}



	@Override
	public String getFilePath(String uri) {
		return cacheMap != null ? cacheMap.getFilePath(uri) : "";
	}



	/**
	 * Stores the listener on the service only and does not pass it to cacheMap. The map keeps the
	 * ServiceCacheListener from onCreate or the CacheLoaderListener attached after a load.
	 */
	@Override
	public void setListener(CacheListener listener) {
			this.listener = listener;
	}



	@Override
	public void setFilePath(String uri, String filePath) {
		if (cacheMap != null)
			cacheMap.setFilePath(uri, filePath);
	}



	@Override
	public void setProgress(String uri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}



	@Override
	public void setProgressAndStatus(String uri, int progress, CacheState status) {
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(uri, progress, status);
	}



	@Override
	public void setStatus(String uri, CacheState status) {
		if (cacheMap != null)
			cacheMap.setStatus(uri, status);
	}



	@Override
	public String getDisplayName(String uri) {
		return cacheMap != null ? cacheMap.getDisplayName(uri) : "";
	}



	@Override
	public CacheItem getItem(String uri) {
		return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
	}



	@Override
	public String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getCacheDirectory() : "";
	}



	@Override
	public void setCached(String uri, boolean isCached) {
		if (cacheMap != null)
			cacheMap.setCached(uri, isCached);
	}



	@Override
	public String resolvePath(String uri) {
		return cacheMap != null ? cacheMap.resolvePath(uri) : "";
	}
	
    /**
     * Initialized here so a map exists before onCreate runs. A successful load replaces it with
     * the map read from file, and onDestroy sets it to null.
     */
    PendingLoad cacheMap = new AudioCacheMap();
    
    CacheListener listener;
    
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder(this);
	}
	
	/**
	 * Returning true asks Android to call onRebind rather than onBind when a client binds again
	 * after all have unbound.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * From Android 13 (API 33) the receiver is registered as not exported, so other apps cannot
     * send to it; older versions take no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Guarantees a usable map, then registers each receiver at most once thanks to the null
     * checks, resetting the matching in-progress state. Because registration happens here, helper
     * results are only handled while the service exists.
     */
    @Override
	public void onCreate() {
    	// AudioCacheMap.EMPTY is treated like null, so the service never starts out with the EMPTY
    	// instance.
    	if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
		    cacheMap = new AudioCacheMap();
		}
		
		// Map changes are reported through a ServiceCacheListener until a load replaces the map.
		cacheMap.setListener(new ServiceCacheListener(this));
		
		
		if (downloaderReceiver == null) {
	        // Set up the filter to listen to the downloader notifications
        	IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.galrilio.muzicaortodoxa.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        downloaderReceiver = new FileDownloaderReceiver(this);
	        if (downloaderReceiver != null) {
	        	registerLocalReceiver(downloaderReceiver, filter);
	        }
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.galrilio.muzicaortodoxa.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.galrilio.muzicaortodoxa.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);
	        if (saverReceiver != null) {
	        	registerLocalReceiver(saverReceiver, filter);
	        	this.saving = false;
	        	savingFileName = "";
	        }
		}
		
		// Receive loaded broadcasts
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.galrilio.muzicaortodoxa.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.galrilio.muzicaortodoxa.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);
	        if (loaderReceiver != null) {
	        	registerLocalReceiver(loaderReceiver, filter);
	        	this.loading = false;
	        	loadingFileName = "";
	        }
		}
	}
    
    /**
     * Unregisters the receivers first, then starts a final save of the loaded file. Only after
     * that does it detach and clear the map, because startSaving reads cacheMap when it builds its
     * intent. The result of that last save arrives after the receivers are gone.
     */
    @Override
	public void onDestroy() {
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		
    		saving = false;
    		savingFileName = "";
    	}
    	
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		
    		loading = false;
    		loadingFileName = "";
    	}
    	
    	// Save pending cache
    	if (pendingSaveName != null) {
        	// An empty name, meaning nothing was loaded, is rejected inside startSaving, so no
        	// save is started.
        	startSaving(pendingSaveName);
    	}

    	if (cacheMap != null) {
    		cacheMap.setListener((CacheListener)null);
    	}
    	cacheMap = null;    	
	}

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the default file
     * name when none is given, DOWNLOAD and DELETE take the URI from FROM_URI, and START and
     * SET_ITEM change nothing. START_NOT_STICKY tells Android not to recreate the service after it
     * is killed unless new start intents are pending.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	final String action = intent.getAction();
		if (action.equals("com.galrilio.muzicaortodoxa.AudioCache.action.START")) {
	        // Nothing to do
		}
		else if (action.equals("com.galrilio.muzicaortodoxa.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// Fall back to the default cache file
				fileName = "com.galrilio.muzicaortodoxa_cache.dat";
			}

			startSaving(fileName);

		} else if (action.equals("com.galrilio.muzicaortodoxa.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// Fall back to the default cache file
				fileName = "com.galrilio.muzicaortodoxa_cache.dat";
			}

			// This loads at once, without first saving the current map as queueLoad does.
			startLoading(fileName);

		} else if (action.equals("com.galrilio.muzicaortodoxa.AudioCache.action.SET_ITEM")) {

			// Not handled

		} else if (action.equals("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD")) {
			String filePath = intent
					.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.galrilio.muzicaortodoxa.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
					"com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
			download(filePath, overwrite, autoplay);

		} else if (action.equals("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE")) {
			String fileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
			deleteCached(fileName);

		}
		return START_NOT_STICKY;
	}
    
    void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FILENAME", fileName);
        
        sendBroadcast(broadcastIntent);
    }
    
	/**
	 * Returns true once the request is answered from cache or dispatched, not when the file is on
	 * disk; completion arrives through FileDownloaderReceiver. False means there is no map, the
	 * URI is empty or storage is unavailable.
	 */
	public boolean download(String filePath, boolean overwrite, boolean autoplay) {
		if (cacheMap == null
				|| filePath == null || filePath.length() <= 0) {
			return false;
		}

		// A recorded download is reused only if its local file still exists. If the file was
		// removed, execution falls through and downloads it again.
		if (!overwrite && cacheMap.isDownloaded(filePath)) {
			// Make sure file exists
			String localFilePath = cacheMap.getFilePath(filePath); 
			if (new File(localFilePath).exists()) {
				// The entry is set to READY, and the ALREADY_IN_CACHE broadcast carries the same
				// URI, local path and AUTOPLAY flag a finished download would.
				cacheMap.setStatus(filePath, CacheState.READY);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
						filePath);
				broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TO_PATH",
						localFilePath);
				broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
						autoplay);
				sendBroadcast(broadcastIntent);

				return true;
			}
		}

		if (!SettingsUtils.isStorageAvailable()) {
			return false;
		}

		
		// QUEUED is set before the downloader starts, and the downloader's DOWNLOADING broadcast
		// moves it on later. cancelDownload leaves entries in this state alone.
		cacheMap.setStatus(filePath, CacheState.QUEUED);

		// mkdirs returns false when the directory already exists, which is harmless here since the
		// result is not needed.
		new File(cacheMap.getCacheDirectory()).mkdirs();

			// Resolve the local path and store it with the queued item
			String localFilePath = cacheMap.resolvePath(filePath);
			// The resolved path is stored on the entry, and TO_PATH is read back from the map, so
			// the downloader writes where getFilePath will later point.
			cacheMap.setFilePath(filePath, localFilePath);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", filePath);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.TO_PATH",
					cacheMap.getFilePath(filePath));
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.ACCEPT_HEADER", "audio/*"); 
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", autoplay);
			// The downloader is always told not to overwrite, whatever the caller passed. The
			// caller's flag only decides whether the existing-file shortcut above is skipped.
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.OVERWRITE", false);
			

			// Reject HTML responses
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra(
					"com.galrilio.muzicaortodoxa.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes);

			startService(intent);
			return true;
	}

	void broadcastError(String fileName, String errorMessage) {
        // Broadcast file error
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FILE", fileName);
        
        sendBroadcast(broadcastIntent);
    }

	
	void broadcastDownloading(String fromUri, String toUri) {
        // Broadcast download in progress
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TO_PATH", toUri);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastDownloaded(String fromUri, String toUri, boolean autoplay) {
        // Broadcast downloading complete
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TO_PATH", toUri);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }
	
    /**
     * Switches the service to another cache file, saving the loaded one first. For example, with
     * pendingSaveName "a.dat", queueLoad("b.dat") records "b.dat" as pending and saves "a.dat".
     * The saver receiver then starts loading "b.dat", and the LOADED handler makes "b.dat" the new
     * pendingSaveName. queueLoad("a.dat") in the same state only clears any pending load.
     */
    public void queueLoad(String name) {
		if (name != null && name.length() > 0) {
			// Nothing loaded yet: load directly
			if (pendingSaveName == null || pendingSaveName.length() == 0) {
				startLoading(name);
			} else {
				// Ignore if this is the currently loaded cache
				if (!name.equals(pendingSaveName)) {
					// Set pending, and start saving the current cache first
					pendingLoadName = name;
					startSaving(pendingSaveName);
				} else {
					// Clear pending load name
					pendingLoadName = "";
				}
			}
		}
	}
    
    /**
     * Only a DOWNLOADING entry gets a CANCEL request, sent to FileDownloader. The status is not
     * changed here; if FileDownloader reports CANCELLED, the downloader receiver sets it.
     */
    public void cancelDownload(String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		
		CacheState status = cacheMap.getStatus(fromUri);
		if (status == CacheState.QUEUED) {
			// Queued downloads are left alone
		} else if (status == CacheState.DOWNLOADING) {
			// Ask the downloader service to cancel
			Intent cancelIntent = new Intent(
					"com.galrilio.muzicaortodoxa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", fromUri);
			startService(cancelIntent);
		} else {
			// Not queued or downloading, cancellation not necessary
		}
		
		return;
	}
    
    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable or the entry is
     * not downloaded. Otherwise it returns true, even when handling an existing file continues
     * asynchronously.
     */
    public boolean deleteCached(String fromUri) {
    	if (cacheMap == null || fromUri == null || fromUri.length() <= 0
				|| !SettingsUtils.isStorageAvailable() 
				|| !cacheMap.isDownloaded(fromUri)) {
			return false;
		}
		
    	String filePath = cacheMap.getFilePath(fromUri);
    	
    	if (filePath == null || filePath.length() <= 0) {
    		// No local path, nothing to delete
    		return true;
    	}
    	
    	File fileToDelete = new File(filePath);
    	if (fileToDelete.exists()) {
	        // An existing file is handed to FileCheckTask along with the URI and path. The map is
	        // not changed here, so any update to the entry is left to CacheCheckCallback.
	        new FileCheckTask(new CacheCheckCallback(this, fromUri, filePath)).execute(filePath);
        } else {
    			// The file is gone: mark the entry as no longer cached
    			cacheMap.setCached(fromUri, false);
    			cacheMap.setStatus(fromUri, CacheState.READY);
        }
		
		return true;
	}
	
}
