package com.galrilio.muzicaortodoxa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.StreamServer;

/**
 * Plays Android's part for the app under Robolectric, which records started and bound services
 * but runs none: it creates the app's services and hands them their start intents and binders,
 * runs background tasks, and gives the media player and the metadata retriever the media info of
 * each data source (Robolectric's media framework reads no files or streams). The stand-in stream
 * server in stubs/ is started on its port when nothing listens there yet.
 */
final class Host {

	/** A stream plays for an hour, a file for two minutes. */
	static final int STREAM_DURATION = 3600000;
	static final int FILE_DURATION = 120000;

	private static StreamServer server;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, so every bind and every start reaches the same instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Robolectric lists bound intents with the started ones; these are handed no start. */
	private final Set<Intent.FilterComparison> binds = new HashSet<>();
	/**
	 * Grows with every start handed out, so each onStartCommand gets a new ID.
	 */
	private int startId;

	Host() {
		startServer();
		// Background work runs at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A source whose name ends in "/" counts as a stream and plays an hour; any other as a
		// file, two minutes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				nameOf(source).endsWith("/") ? STREAM_DURATION : FILE_DURATION, 0));
		// Asset descriptors become "fd@" plus their offset, the string assetSource builds, so tags
		// can be keyed by it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		// Storage reads as mounted, so SettingsUtils.isStorageAvailable gives true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered before any screen starts, so its first bindService already gets a binder.
		bindTo(AudioService.class, new Intent(AudioService.ACTION_START));
		bindTo(AudioCacheService.class, new Intent());
	}

	/** Hands the service's binder to the screens that bind to it with such an intent. */
	private void bindTo(Class<? extends Service> type, Intent intent) {
		ComponentName component = new ComponentName(app, type);
		intent.setComponent(component);
		binds.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
				service(type).onBind(intent));
	}

	/** Destroys a service, as Android does once its last client unbinds; the next bind makes another. */
	void destroy(Class<? extends Service> type) {
		// Call only for a service that exists; each bind recorded for it is registered again,
		// which creates the new instance at once.
		services.remove(type).destroy();
		// bindTo adds to binds, so the loop walks a copy.
		for (Intent.FilterComparison bind : new ArrayList<>(binds))
			if (bind.getIntent().getComponent().getClassName().equals(type.getName()))
				bindTo(type, new Intent(bind.getIntent().getAction()));
	}

	static synchronized void startServer() {
		// One server for every Host in the JVM; later Hosts reuse it, and synchronized keeps two
		// from starting it together.
		if (server == null) {
			server = new StreamServer();
			try {
				server.start(StreamServer.PORT);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static synchronized void stopServer() {
		// Call only after startServer; the next Host starts a fresh server.
		server.stop();
		server = null;
	}

	/** The data source the media framework sees for an asset. */
	String assetSource(String folder, String name) {
		try (android.content.res.AssetFileDescriptor asset = app.getAssets().openFd(
				folder.length() > 0 ? folder + "/" + name : name)) {
			// The same form as the descriptor transform in the constructor, so both name one
			// source alike.
			return "fd@" + asset.getStartOffset();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The string a data source stands for. */
	static String nameOf(DataSource source) {
		try {
			// DataSource keeps its string in a private field, read here by reflection.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return String.valueOf(field.get(source));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Gives the metadata retriever a track's tags, as the device would read them. */
	static void tags(String source, String title, String artist, String album, String year) {
		// Tags are keyed by the exact source string, such as the "fd@" form from assetSource.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** The running instance of one of the app's services, created when first needed. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// create() runs onCreate once; later calls reuse that instance until it is destroyed.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** Starts the activity the launcher shows for a station, as the launcher does. */
	ActivityController<Activity> launch(String station) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
		for (ResolveInfo entry : entries) {
			// Matches on the text after the last dot, so the simple class name is enough.
			if (entry.activityInfo.name.endsWith("." + station)) {
				Intent intent = new Intent(main).setComponent(new ComponentName(app, entry.activityInfo.name))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					@SuppressWarnings("unchecked")
					Class<Activity> type = (Class<Activity>) Class.forName(entry.activityInfo.name);
					ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
					settle();
					return controller;
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalStateException("No launcher entry for " + station);
	}

	/**
	 * Runs what the app set going until nothing is left: started services get their intents,
	 * intent services do their work, and the main thread runs what is due.
	 */
	void settle() {
		ShadowApplication shadowApp = shadowOf(app);
		// At most 100 rounds, so an app that keeps starting work fails the test instead of
		// hanging.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApp.getNextStartedService();
			// With no start pending, intent service queues run first; the loop ends only when the
			// main looper is idle and no start has appeared since.
			if (intent == null) {
				if (idleServices())
					continue;
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowApp.peekNextStartedService() == null)
					return;
				continue;
			}
			// Bound intents also appear in the started list; they get no onStartCommand.
			if (binds.contains(new Intent.FilterComparison(intent)))
				continue;
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(
						intent.getComponent().getClassName());
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("The app does not settle");
	}

	/** Lets each intent service finish its queue; one that stopped itself is destroyed. */
	private boolean idleServices() {
		boolean worked = false;
		// Walks an array copy, because a service that stopped itself is removed during the loop.
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
			Service service = entry.getValue().get();
			if (!(service instanceof IntentService))
				continue;
			try {
				// IntentService's looper is private; its queue is reached by reflection.
				Field field = IntentService.class.getDeclaredField("mServiceLooper");
				field.setAccessible(true);
				Looper looper = (Looper) field.get(service);
				if (!shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					worked = true;
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// A service that stopped itself is destroyed, as Android would do, and its next use
			// creates another.
			if (shadowOf(service).isStoppedBySelf()) {
				entry.getValue().destroy();
				services.remove(entry.getKey());
				worked = true;
			}
		}
		return worked;
	}
}
