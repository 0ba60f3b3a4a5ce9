/*
 * Launches one station's activity under Robolectric with native graphics and lays its window out
 * at exactly 480 by 800 pixels. It then prints the list entries, the track title and time, and the
 * visible controls, and draws the same view into a PNG. The layout pass has to come before the
 * views are read and before drawing, because an unmeasured view has no size. The only assertion is
 * that the station list is not empty.
 */
package com.galrilio.muzicaortodoxa;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The app's start: launches the station named by -Dstation (Radio91811 by default) from its
 * launcher entry, prints what its screen shows and saves the screen as target/STATION.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		String station = System.getProperty("station", "Radio91811");
		// Robolectric writes every broadcast it delivers to the error stream.
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		Host host = new Host();
		Activity activity = host.launch(station).get();
		View screen = activity.getWindow().getDecorView();
		// EXACTLY specs fix the view at 480 by 800, the same size as the bitmap it is drawn into
		// below.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);

		StringBuilder out = new StringBuilder("\n== " + station + ": " + activity.getTitle() + "\n");
		// Each adapter item of the platform list id is cast to AudioItem to read its title,
		// description and address.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AudioItem item = (AudioItem) list.getAdapter().getItem(i);
			out.append(String.format("  %d. %s  %s  [%s]%n", i + 1, item.getTitle(),
					item.getDescription(), item.getUri()));
		}
		out.append("  title: ").append(text(activity, R.id.track_title))
				.append("   time: ").append(text(activity, R.id.time_current)).append('\n');
		out.append("  controls:");
		// Controls are read in this order; ones that are absent or not VISIBLE are left out of the
		// line.
		for (int id : new int[] { R.id.indicator_shuffle_box, R.id.prev, R.id.play, R.id.pause,
				R.id.stop, R.id.next, R.id.indicator_repeat_box }) {
			View control = activity.findViewById(id);
			if (control != null && control.getVisibility() == View.VISIBLE)
				out.append(' ').append(control.getContentDescription());
		}
		// The target directory has to exist already, because FileOutputStream does not create
		// directories.
		File png = new File("target", station + ".png");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream file = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		out.append("\n  screenshot: ").append(png.getAbsolutePath()).append('\n');
		System.out.println(out);
		assertTrue(list.getAdapter().getCount() > 0);
	}

	/**
	 * Returns the view's text, or an empty string when the id is not found or the view is not a
	 * TextView.
	 */
	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}
}
