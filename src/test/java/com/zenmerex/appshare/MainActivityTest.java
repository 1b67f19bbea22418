/*
 * Checks MainActivity against six packages that are installed before each test. Three of them must
 * stay hidden: one has FLAG_SYSTEM, one lies under /system/ and one under /vendor/. Robolectric's
 * own package, labelled AppShare, is listed as well. Each test drives the activity through its
 * views, the shadow package manager or broadcasts, and lets the main looper run through idle(). It
 * then checks the list order, the "Selected" counter, the intents started and the toasts shown.
 */
package com.zenmerex.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Milliseconds per day as a long, so products such as 500 * DAY = 43,200,000,000 do not
	 * overflow int.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/** Robolectric lists the app's own package too; it was installed at time 0. */
	static final String OWN = "AppShare";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	ListView list;

	@Before
	public void openWithApps() {
		// Install days 200, 300 and 400 for the visible apps give the date order Charlie, beta,
		// Alpha, then AppShare at 0.
		Launcher.install("com.example.beta", "beta", "2.0", 300 * DAY, "/data/app/beta.apk", false);
		// A label that is no String, as styled labels are.
		Launcher.install("com.example.alpha", new SpannableString("Alpha"), "1.0", 200 * DAY, "/data/app/alpha.apk", false);
		Launcher.install("com.example.charlie", "Charlie", "3.1", 400 * DAY, "/data/app/charlie.apk", false);
		// The three apps from here on have the newest date, day 500, so they would head the date
		// order if they were not filtered out.
		Launcher.install("com.example.sys", "Sys", "1", 500 * DAY, "/data/app/sys.apk", true);
		Launcher.install("com.example.rom", "Rom", "1", 500 * DAY, "/system/app/rom.apk", false);
		// This app has no system flag, only a /vendor/ path, yet the list still hides it.
		Launcher.install("com.example.vendor", "Vendor", "1", 500 * DAY, "/vendor/app/v.apk", false);
		controller = Launcher.open();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.appsList);
	}

	@After
	public void close() {
		// Some tests destroy the controller themselves; this check stops a second destroy.
		if (!activity.isDestroyed())
			controller.destroy();
	}

	void idle() {
		// Runs the main-looper work that taps, spinner changes and broadcasts post.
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
		// Four apps are shown and none is ticked.
		assertEquals(Arrays.asList("Charlie", "beta", "Alpha", OWN), shownNames());
		assertEquals("Selected: 0 / 4", counter());
		assertEquals(View.GONE, activity.findViewById(R.id.mainProgressBar).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		// getChildAt returns only laid-out rows, which open() has idled for.
		View row = list.getChildAt(0);
		assertEquals("Charlie", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The expected text is day 400 in the default locale's short date format and the JVM's
		// default time zone.
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(400 * DAY)),
				((TextView) row.findViewById(R.id.installDate)).getText().toString());
	}

	@Test
	public void sortSpinnerOrdersByNameAndBackByDate() {
		IcsSpinner spinner = (IcsSpinner) activity.findViewById(R.id.sortSpinner);
		spinner.setSelection(1);
		idle();
		// sort is a static field of MainActivity, read from the class.
		assertEquals(MainActivity.Sort.Name, MainActivity.sort);
		// beta comes before Charlie, which shows that names are compared without regard to case.
		assertEquals(Arrays.asList("Alpha", OWN, "beta", "Charlie"), shownNames());
		spinner.setSelection(0);
		idle();
		assertEquals(MainActivity.Sort.Date, MainActivity.sort);
		assertEquals(Arrays.asList("Charlie", "beta", "Alpha", OWN), shownNames());
	}

	@Test
	public void tappingRowTogglesTickAndCounter() {
		// Position 1 is beta in date order.
		tap(1);
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
		assertEquals("Selected: 1 / 4", counter());
		tap(1);
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
		assertEquals("Selected: 0 / 4", counter());
	}

	@Test
	public void shareButtonSharesTickedAppsInShownOrder() {
		// Alpha is ticked before Charlie, yet the text lists Charlie first. Entries follow the
		// shown order, each as label, version, store link and three newlines.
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

		// With checkActivities on, starting an intent that nothing resolves throws
		// ActivityNotFoundException, so the share finds no taker and the share_error toast shows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(0);
		activity.findViewById(R.id.shareButton).performClick();
		assertEquals(activity.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());

		// Before the background load has finished.
		controller.destroy();
		// This executor is never run, so the background load never completes and nothing can be
		// ticked.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.findViewById(R.id.shareButton).performClick();
		assertEquals("No apps selected", ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses a row and picks an item of the context menu; returns the menu's dialog. */
	AlertDialog longPressAndPick(int position, int item) {
		// The context menu shows up as the latest dialog; items 0 to 3 are Details, Share, Store
		// and Open.
		list.showContextMenuForChild(list.getChildAt(position));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(item);
		idle();
		return menu;
	}

	@Test
	public void contextMenuOffersDetailsShareStoreOpen() {
		// Row 1 is beta, whose label and version make the menu title.
		AlertDialog menu = longPressAndPick(1, 0);
		assertEquals("beta 2.0", shadowOf(menu).getTitle().toString());
		ListView items = menu.getListView();
		assertEquals("Details, Share, Store, Open", items.getItemAtPosition(0) + ", " + items.getItemAtPosition(1)
				+ ", " + items.getItemAtPosition(2) + ", " + items.getItemAtPosition(3));
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.beta", details.getDataString());

		longPressAndPick(1, 1);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("beta 2.0\nhttp://play.google.com/store/apps/details?id=com.example.beta\n\n\n",
				share.getStringExtra(Intent.EXTRA_TEXT));

		longPressAndPick(1, 2);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.beta", store.getDataString());

		// Open needs a MAIN/LAUNCHER activity in the package; registering one lets the launch
		// intent resolve to this component.
		ComponentName main = new ComponentName("com.example.beta", "com.example.beta.Main");
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		longPressAndPick(1, 3);
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void storeFallsBackToWebAndOpenWithoutLauncherShowsToast() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=com.example.alpha"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		// Row 2 is Alpha in date order.
		longPressAndPick(2, 2);
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

		// Alpha has no launcher activity, so Open shows the cannotOpen toast.
		longPressAndPick(2, 3);
		assertEquals(activity.getString(R.string.cannotOpen), ShadowToast.getTextOfLatestToast());
	}

	void broadcast(String action, String pname) {
		// The data URI package:<name> names the package the broadcast is about.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pname)));
		idle();
	}

	@Test
	public void packageBroadcastsAddAndRemoveApps() {
		((IcsSpinner) activity.findViewById(R.id.sortSpinner)).setSelection(1);
		idle();
		// Day 600 would make Delta the newest, but in name order it lands last.
		Launcher.install("com.example.delta", "Delta", "1.0", 600 * DAY, "/data/app/delta.apk", false);
		broadcast(MainActivity.PACKAGE_ADDED, "com.example.delta");
		assertEquals(Arrays.asList("Alpha", OWN, "beta", "Charlie", "Delta"), shownNames());
		assertEquals("Selected: 0 / 5", counter());
		// A new app with FLAG_SYSTEM is ignored, so the count stays at 5.
		Launcher.install("com.example.sys2", "Sys2", "1", 600 * DAY, "/data/app/sys2.apk", true);
		broadcast(MainActivity.PACKAGE_ADDED, "com.example.sys2");
		assertEquals("Selected: 0 / 5", counter());

		// Ticking Alpha and then removing it takes its tick away as well, giving 0 / 4, not 1 / 4.
		tap(0);
		broadcast(MainActivity.PACKAGE_REMOVED, "com.example.alpha");
		assertEquals("Selected: 0 / 4", counter());
		broadcast(MainActivity.PACKAGE_REMOVED, "com.example.beta");
		assertEquals(Arrays.asList(OWN, "Charlie", "Delta"), shownNames());
		assertEquals("Selected: 0 / 3", counter());

		Intent added = new Intent(MainActivity.PACKAGE_ADDED, Uri.parse("package:x"));
		// The receiver is registered while the activity lives and is gone after destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(added));
		controller.destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(added));
	}

	@Test
	public void adBannerIsRebuiltOnRotation() {
		LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.adLayout);
		assertEquals(1, adLayout.getChildCount());
		View banner = adLayout.getChildAt(0);
		assertTrue(banner instanceof AdView);
		// A copy of the current configuration, so only the orientation changes.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The same activity survives the change, yet the ad layout now holds a new banner in place
		// of the old one.
		assertSame(activity, controller.get());
		assertEquals(1, adLayout.getChildCount());
		assertNotSame(banner, adLayout.getChildAt(0));
	}
}
