/*
 * Builds the App list from the package manager: every installed package is read, those judged to
 * be system packages are dropped, and each remaining one is turned into an App with label, icon,
 * version, formatted install date and source path. The main activity calls the same conversion and
 * system check when a package is added.
 */
package com.zenmerex.appshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class AppListBuilder {

	@SuppressLint("NewApi")
	public static ArrayList<App> getInstalledAppList(Context mainContext) {
		PackageManager pm = mainContext.getPackageManager();
		// Flags 0 asks only for basic package info, which covers every field read below.
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		ArrayList<App> appListArray = new ArrayList<App>();

		for (PackageInfo pack : packages) {

			if (!isSystemPackage(pack)) {
				appListArray.add(makeApp(pack, pm, mainContext));
			}
		}
		return appListArray;
	}

	@SuppressLint("NewApi")
	public static App makeApp(PackageInfo pack, PackageManager pm, Context ctx) {
		App app = new App();

		// loadLabel may return styled text, so the label is taken as plain text.
		app.appname = pack.applicationInfo.loadLabel(pm).toString();

		try {
			app.icon = pack.applicationInfo.loadIcon(pm);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}

		app.pname = pack.packageName;
		app.versionName = pack.versionName;

		Date date = new Date(pack.firstInstallTime);
		// SHORT style in the default locale, so the text differs by device; sorting uses
		// installDatems, not this text.
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT,
				Locale.getDefault());
		app.installDate = formatter.format(date);
		app.installDatems = pack.firstInstallTime;
		app.dir = pack.applicationInfo.sourceDir;
		return app;
	}

	// System flag set, or installed under /vendor/ or /system/
	public static boolean isSystemPackage(PackageInfo pkgInfo) {
		boolean isSysPck = false;

		if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			isSysPck = true;

		if (!isSysPck)
			if (pkgInfo.applicationInfo.sourceDir.startsWith("/vendor/")
					|| pkgInfo.applicationInfo.sourceDir.startsWith("/system/"))
				isSysPck = true;

		return isSysPck;
	}
}
