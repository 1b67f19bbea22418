/*
 * Loads the apps listed in stubs/installed-apps.tsv into Robolectric's package manager, opens
 * MainActivity over them, and records what it shows. start() turns each line into six fields and
 * passes them to install(). It installs every app before calling open(), so the apps are present
 * when the activity is set up. It then prints the counter and each row, and draws the window to
 * target/screen.png.
 */
package com.zenmerex.appshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * The start: installs the phone's apps of stubs/installed-apps.tsv into Robolectric's package
 * manager, opens MainActivity, prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/** Installs one app into Robolectric's package manager, as the phone would. */
	static void install(String pname, CharSequence label, String version, long installDatems,
			String dir, boolean system) {
		PackageInfo pack = new PackageInfo();
		pack.packageName = pname;
		pack.versionName = version;
		pack.firstInstallTime = installDatems;
		pack.applicationInfo = new ApplicationInfo();
		pack.applicationInfo.packageName = pname;
		pack.applicationInfo.nonLocalizedLabel = label;
		pack.applicationInfo.sourceDir = dir;
		// A new ApplicationInfo starts with flags 0, so FLAG_SYSTEM is the only flag set, and only
		// for rows marked system.
		if (system)
			pack.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
	}

	/** Opens MainActivity and lets its background load finish and the list lay out. */
	static ActivityController<MainActivity> open() {
		// AsyncTasks started during setup wait on this paused executor. runAll runs them once
		// setup has returned, and the 500 ms idle lets their results and the list layout go
		// through.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return controller;
	}

	@Test
	public void start() throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/installed-apps.tsv"))) {
			if (line.startsWith("#"))
				continue;
			// The fields are package name, label, version, ISO day, source path, and "system" or
			// anything else. A line with fewer than six fields throws
			// ArrayIndexOutOfBoundsException.
			String[] f = line.split("\t");
			// Midnight UTC of that day, as epoch milliseconds.
			long date = LocalDate.parse(f[3]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			install(f[0], f[1], f[2], date, f[4], f[5].equals("system"));
		}
		MainActivity activity = open().get();

		System.out.println(((TextView) activity.findViewById(R.id.appCounter)).getText());
		ListView list = (ListView) activity.findViewById(R.id.appsList);
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position, so rows
			// off screen are printed too.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.title)).getText() + "\t"
					+ ((TextView) row.findViewById(R.id.installDate)).getText());
		}

		View decor = activity.getWindow().getDecorView();
		// open() has laid the decor view out; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
