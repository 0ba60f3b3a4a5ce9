package com.galrilio.muzicaortodoxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Each job of a station screen, run on every station the manifest lists as a launcher entry,
 * through the station's own code as the app joins it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() throws Exception {
		List<Object[]> stations = new ArrayList<>();
		NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
		for (int i = 0; i < activities.getLength(); i++) {
			Element activity = (Element) activities.item(i);
			if (activity.getElementsByTagName("category").getLength() > 0)
				stations.add(new Object[] { activity.getAttribute("android:name").substring(1) });
		}
		return stations;
	}

	private final String station;
	private Host host;

	public StationJobsTest(String station) {
		this.station = station;
	}

	@Before
	public void setUp() {
		host = new Host();
	}

	@Test
	public void launcherEntryShowsTheTracks() {
		Activity activity = host.launch(station).get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		String[] titles = activity.getResources().getStringArray(activity.getResources()
				.getIdentifier(station + "_track_titles", "array", activity.getPackageName()));
		assertEquals(titles.length, list.getAdapter().getCount());
		assertTrue(((AudioItem) list.getAdapter().getItem(0)).getTitle().startsWith(titles[0]));
	}
}
