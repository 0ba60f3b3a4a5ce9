/*
 * Handles each intent on IntentService's worker thread: it reads the item, folder and sound type
 * from extras, opens the source as an asset, an http(s) URL or a local path, and copies it into a
 * new media store entry. On Q and later the entry is inserted first and written through its URI.
 * On earlier versions the file is written to the public directory and inserted afterwards by its
 * path. Any IOException becomes the ERROR broadcast.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder of the media store and
 * makes it the default sound of that kind. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra key and broadcast action starts with this prefix, so callers and receivers must
	 * use the same strings.
	 */
	private static final String PREFIX = "com.galrilio.muzicaortodoxa.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int soundType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The type defaults to ringtone; any value other than notification or alarm is filed under
		// ringtones.
		String directory = soundType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: soundType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		String uri = item.getUri();
		// Example: "music/psalm.mp3" gives "psalm.mp3"; a uri with no slash keeps the whole
		// string, since lastIndexOf returns -1.
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		// An extension that MimeTypeMap does not know falls back to audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
		try {
			InputStream in;
			// Assets are opened under the folder extra when it is non-empty: folder "a" and uri
			// "b.mp3" open "a/b.mp3".
			if (item.isAsset())
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
			else if (uri.startsWith("http://") || uri.startsWith("https://"))
				in = new URL(uri).openStream();
			else
				in = new FileInputStream(uri);
			Uri sound;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store keeps the file in the shared folder of that kind.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = sound != null ? getContentResolver().openOutputStream(sound) : null;
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File target = new File(dir, name);
				out = new FileOutputStream(target);
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				sound = null;
			}
			try {
				// A failed insert on Q leaves out null; throwing inside the try still lets the
				// finally close the input.
				if (out == null)
					throw new IOException(getString(R.string.unable_to_add_sound));
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				in.close();
				if (out != null)
					out.close();
			}
			// Only the pre-Q branch reaches here with sound null; it inserts once the bytes exist,
			// using the stored DATA path.
			if (sound == null)
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
						values.getAsString(MediaStore.MediaColumns.DATA)), values);
			if (sound == null)
				throw new IOException(getString(R.string.unable_to_add_sound));
			RingtoneManager.setActualDefaultRingtoneUri(this, soundType, sound);
			Intent done = new Intent(PREFIX + "RINGTONE_SET");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra(PREFIX + "RINGTONE_TYPE", soundType);
			done.putExtra(PREFIX + "URI", sound.toString());
			sendBroadcast(done);
		} catch (IOException e) {
			Intent error = new Intent(PREFIX + "ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
			sendBroadcast(error);
		}
	}
}
