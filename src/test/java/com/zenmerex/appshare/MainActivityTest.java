package com.zenmerex.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final long DAY = 24L * 3600 * 1000;
	/** Robolectric lists the app's own package too; it was installed at time 0. */
	static final String OWN = "AppShare";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	ListView list;

	@Before
	public void openWithApps() {
		Launcher.install("com.example.beta", "beta", "2.0", 300 * DAY, "/data/app/beta.apk", false);
		Launcher.install("com.example.alpha", "Alpha", "1.0", 200 * DAY, "/data/app/alpha.apk", false);
		Launcher.install("com.example.charlie", "Charlie", "3.1", 400 * DAY, "/data/app/charlie.apk", false);
		Launcher.install("com.example.sys", "Sys", "1", 500 * DAY, "/data/app/sys.apk", true);
		Launcher.install("com.example.rom", "Rom", "1", 500 * DAY, "/system/app/rom.apk", false);
		Launcher.install("com.example.vendor", "Vendor", "1", 500 * DAY, "/vendor/app/v.apk", false);
		controller = Launcher.open();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.appsList);
	}

	@After
	public void close() {
		controller.destroy();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	List<String> shownNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((App) list.getItemAtPosition(i)).appname);
		return names;
	}

	String counter() {
		return ((TextView) activity.findViewById(R.id.appCounter)).getText().toString();
	}

	void tap(int position) {
		shadowOf(list).performItemClick(position);
		idle();
	}

	@Test
	public void listsNonSystemAppsNewestFirst() {
		assertEquals(Arrays.asList("Charlie", "beta", "Alpha", OWN), shownNames());
		assertEquals("Selected: 0 / 4", counter());
		assertEquals(View.GONE, activity.findViewById(R.id.mainProgressBar).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = list.getChildAt(0);
		assertEquals("Charlie", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(400 * DAY)),
				((TextView) row.findViewById(R.id.installDate)).getText().toString());
	}

	@Test
	public void sortSpinnerOrdersByNameAndBackByDate() {
		IcsSpinner spinner = (IcsSpinner) activity.findViewById(R.id.sortSpinner);
		spinner.setSelection(1);
		idle();
		assertEquals(MainActivity.Sort.Name, MainActivity.sort);
		assertEquals(Arrays.asList("Alpha", OWN, "beta", "Charlie"), shownNames());
		spinner.setSelection(0);
		idle();
		assertEquals(MainActivity.Sort.Date, MainActivity.sort);
		assertEquals(Arrays.asList("Charlie", "beta", "Alpha", OWN), shownNames());
	}

	@Test
	public void tappingRowTogglesTickAndCounter() {
		tap(1);
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
		assertEquals("Selected: 1 / 4", counter());
		tap(1);
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
		assertEquals("Selected: 0 / 4", counter());
	}

	@Test
	public void shareButtonSharesTickedAppsInShownOrder() {
		tap(2);
		tap(0);
		activity.findViewById(R.id.shareButton).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("Apps", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Charlie 3.1\nhttp://play.google.com/store/apps/details?id=com.example.charlie\n\n\n"
				+ "Alpha 1.0\nhttp://play.google.com/store/apps/details?id=com.example.alpha\n\n\n",
				intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithNothingTickedOrNoTakerShowsToast() {
		activity.findViewById(R.id.shareButton).performClick();
		assertEquals("No apps selected", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(0);
		activity.findViewById(R.id.shareButton).performClick();
		assertEquals(activity.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
	}
}
