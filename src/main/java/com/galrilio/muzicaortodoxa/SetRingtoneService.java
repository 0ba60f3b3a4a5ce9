package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the default sound of that kind. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.galrilio.muzicaortodoxa.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			File target = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			if (uri == null)
				throw new IOException(getString(R.string.unable_to_add_sound));
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent done = new Intent(PREFIX + "RINGTONE_SET");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra(PREFIX + "RINGTONE_TYPE", type);
			done.putExtra(PREFIX + "URI", uri.toString());
			sendBroadcast(done);
		} catch (IOException e) {
			Intent error = new Intent(PREFIX + "ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
			sendBroadcast(error);
		}
	}

	/** Copies the track, from the assets or from where its address points, into the sounds folder. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		String uri = item.getUri();
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		File target = new File(dir, name.length() > 0 ? name : item.getTitle());
		InputStream in;
		if (item.isAsset())
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		else if (uri.startsWith("http://") || uri.startsWith("https://"))
			in = new URL(uri).openStream();
		else
			in = new FileInputStream(uri);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			in.close();
			out.close();
		}
		return target;
	}
}
