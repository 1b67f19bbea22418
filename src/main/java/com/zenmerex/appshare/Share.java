/*
 * Turns a list of apps into plain text, one block per app with name, version and Play Store link,
 * and offers it through the system send intent.
 */
package com.zenmerex.appshare;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

public class Share {
	
	public static void shareApps(Context context,ArrayList<App> appsToShare){
		Intent intent;
		try {
			// An empty list sends nothing; any exception while starting the send shows the
			// share_error toast instead.
			if (appsToShare.size() != 0) {
				String shareString = prepareShareString(appsToShare);

				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, "Apps");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				intent.setType("text/plain");
				context.startActivity(intent);
			}

		} catch (Exception e) {
			Toast.makeText(context,context.getString(R.string.share_error), Toast.LENGTH_SHORT).show();
		}
	}

	// One block per app: name and version, Play Store link, blank lines
	private static String prepareShareString(ArrayList<App> appsToShare) {
		String shareString = "";
		if (appsToShare.size() == 0)
			return shareString;

		for (int i = 0; i < appsToShare.size(); i++) {
			App app = appsToShare.get(i);
			// E.g. app "Notes" version "1.2" gives the line "Notes 1.2", then its store link line,
			// then two newlines as a separator.
			shareString += app.appname + " " + app.versionName + "\n";
			shareString += "http://play.google.com/store/apps/details?id="
					+ app.pname + "\n";
			shareString += "\n" + "\n";
		}

		return shareString;
	}
}
