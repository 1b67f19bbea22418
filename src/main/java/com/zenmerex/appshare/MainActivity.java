/*
 * Main screen that lists user-installed apps and shares them as Play Store links. On create it
 * wires the views, loads the app list on a background task, registers a receiver for package add
 * and remove broadcasts, and adds a banner ad. The adapter exists only after the load finishes, so
 * handlers that touch it check for null first. The receiver keeps the list, its sort order and the
 * selection count in step with installs and removals. In batch mode a tap toggles an app's checked
 * flag and the share button sends all checked apps; otherwise a tap shares that one app.
 */
package com.zenmerex.appshare;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class MainActivity extends SherlockActivity {

	/**
	 * Remembered so that re-sorting after a package is added uses the order chosen in the spinner.
	 */
	public static Sort sort = Sort.Date;

	/**
	 * When true, rows show checkboxes and taps toggle selection instead of sharing; the adapter
	 * reads it while drawing rows.
	 */
	public static boolean batchMode = true;
	/**
	 * Static, so it outlives one activity instance; it prevents registering twice and
	 * unregistering a receiver that was never registered.
	 */
	private static boolean packageChangeReceiverRegistred = false;
	Context mainContext;
	private Button shareButton;
	private ListView appListView;
	private TextView appCount;
	public AppListAdapter appListAdapter;
	public enum Sort {
		Date, Name
	}
	private PackageChangeReceiver packageChangeReceiver;
	private ProgressBar mainProgressBar;
	private IcsSpinner spinner;
	public static final String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	public static final String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	/**
	 * Count of checked apps, kept by increments and decrements on taps and removals rather than by
	 * counting flags, and reset to 0 on each reload.
	 */
	private int selectedApps = 0;
	private long selectedSize = 0;
	private long totalSize = 0;
	private TextView sizeCount;
	
	AdView adView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainContext = this;
		setContentView(R.layout.activity_main);

		initUI();
		listInstalledApps();
		registerRecievers();
		addAd();
	}
	
	private void addAd(){
		// The banner is created in code and added to the adLayout container; calling this again
		// without removeAd first would stack a second banner.
		adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");


		LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
	
	private void removeAd(){
		adView.destroy();
		LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
		layout.removeAllViews();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   // Replaces the banner: the old one is destroyed and the container cleared before a new one
	   // is added.
	   removeAd();
	   addAd();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
		unregisterRecievers();
	}

	private void registerRecievers() {
		if (!packageChangeReceiverRegistred) {
			packageChangeReceiver = new PackageChangeReceiver();
			IntentFilter intentFilter = new IntentFilter(PACKAGE_ADDED);
			intentFilter.addAction(PACKAGE_REMOVED);
			// Package broadcasts carry a package: URI, so the filter must name that scheme to
			// match them.
			intentFilter.addDataScheme("package");
			registerReceiver(packageChangeReceiver, intentFilter);
			packageChangeReceiverRegistred = true;
		}
	}

	private void unregisterRecievers() {
		if (packageChangeReceiverRegistred) {
			mainContext.unregisterReceiver(packageChangeReceiver);
			packageChangeReceiverRegistred = false;
		}
	}

	private void initUI() {
		appCount = (TextView) findViewById(R.id.appCounter);
		mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
		appListView = (ListView) findViewById(R.id.appsList);
		registerForContextMenu(appListView);
		shareButton = (Button) findViewById(R.id.shareButton);
		// Without batch mode nothing can be selected, so the share button is taken out of the
		// layout.
		if (!batchMode) {
			shareButton.setVisibility(View.GONE);
		}
		spinner = (IcsSpinner) findViewById(R.id.sortSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.sortArray, R.layout.sherlock_spinner_item);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

			public void onItemSelected(IcsAdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 sorts by date and 1 by name; before the list has loaded the choice is
				// ignored and sort stays unchanged.
				if (appListAdapter != null) {
					if (position == 1) {
						sort = Sort.Name;
						appListAdapter.sortAlpha();
					} else if (position == 0) {
						sort = Sort.Date;
						appListAdapter.sortDate();
					}
				}
			}

			public void onNothingSelected(IcsAdapterView<?> adapterView) {
				return;
			}
		});
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				App app = (App) appListAdapter.getItem(position);
				if (app != null) {
					if (batchMode) {
						// The counter changes in the same step as the flag so selectedApps keeps
						// matching the number of checked apps; the redraw updates the row's
						// checkbox.
						if (app.checked) {
							app.checked = false;
							selectedApps--;
						} else {
							app.checked = true;
							selectedApps++;
						}
						appListAdapter.notifyDataSetChanged();
						updateSelectedApps();
					} else {// share one app
						ArrayList<App> appsToShare = new ArrayList<App>();
						appsToShare.add(app);
						Share.shareApps(mainContext, appsToShare);
					}
				}
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				shareSelectedApps();
			}
		});
	}

	private void shareSelectedApps() {
		// Until the background load finishes there is no adapter and nothing is selected.
		int totalApps = appListAdapter == null ? 0 : appListAdapter.getCount();
		ArrayList<App> appsToShare = new ArrayList<App>();
		App app;

		// Checked apps are collected in the current list order, so the shared text follows the
		// on-screen sort.
		for (int i = 0; i < totalApps; i++) {
			app = (App) appListAdapter.getItem(i);
			if (app.checked)
				appsToShare.add(app);
		}

		if (appsToShare.size() < 1) {
			Toast.makeText(mainContext, "No apps selected", Toast.LENGTH_SHORT)
					.show();
		} else {
			Share.shareApps(this, appsToShare);
		}
	}

	private void listInstalledApps() {
		// Reset before loading because the new App objects all start unchecked.
		totalSize = 0;
		selectedApps = 0;
		selectedSize = 0;

		AsyncTask<Void, Void, ArrayList<App>> task = new AsyncTask<Void, Void, ArrayList<App>>() {
			@Override
			protected void onPreExecute() {
				appListView.setVisibility(View.INVISIBLE);
				mainProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected ArrayList<App> doInBackground(Void... params) {
				// Runs off the main thread; its result is passed to onPostExecute, which runs on
				// the main thread.
				return AppListBuilder.getInstalledAppList(mainContext);
			}

			@Override
			protected void onPostExecute(ArrayList<App> appListArray) {
				appListAdapter = new AppListAdapter(MainActivity.this,
						appListArray);
				// Date order is applied before the adapter is attached, and the spinner is set to
				// position 0 so it shows the same order.
				appListAdapter.sortDate();
				appListView.setAdapter(appListAdapter);
				updateSelectedApps();
				mainProgressBar.setVisibility(View.GONE);
				appListView.setVisibility(View.VISIBLE);
				spinner.setSelection(0);
				super.onPostExecute(appListArray);
			}
		};
		task.execute();
	}

	private void updateSelectedApps() {
		// Shows e.g. the selected_prefix text then "3 / 42" for 3 checked apps out of 42 listed.
		if (appListAdapter != null)
			appCount.setText(getString(R.string.selected_prefix) + " "
					+ selectedApps + " / " + appListAdapter.getCount());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void notifyListChanged() {
		if (appListAdapter != null)
			appListAdapter.notifyDataSetChanged();
	}

	protected class PackageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(PACKAGE_ADDED)) {
				if (appListAdapter != null) {
					// The package name is the scheme-specific part of the package: URI, e.g.
					// package:com.example.app gives com.example.app.
					String pname = intent.getData()
							.getEncodedSchemeSpecificPart();
					PackageInfo pack;

					try {
						PackageManager pm = mainContext.getPackageManager();
						pack = pm.getPackageInfo(pname, 0);
						// The same system filter as the first load is applied, and the list is
						// re-sorted with the remembered order so the new entry lands in place.
						if (!AppListBuilder.isSystemPackage(pack)) {
							App app = AppListBuilder.makeApp(pack, pm, context);
							if (app != null) {
								appListAdapter.addItem(app);

								if (sort == Sort.Date) {
									appListAdapter.sortDate();
								} else if (sort == Sort.Name) {
									appListAdapter.sortAlpha();
								}

								updateSelectedApps();
							}
						}

					} catch (PackageManager.NameNotFoundException e) {
						// A package that can no longer be found is logged and the list stays
						// unchanged.
						e.printStackTrace();
					}

				}

			} else if (action.equals(PACKAGE_REMOVED)) {
				if (appListAdapter != null) {
					String pname = intent.getData()
							.getEncodedSchemeSpecificPart();
					boolean removedWasSelected = appListAdapter
							.removeItem(pname);
					// The counter drops only when the removed app was checked, and the total in
					// the counter text comes from the adapter's new size.
					if (removedWasSelected && batchMode) {
						selectedApps--;
					}
					updateSelectedApps();
				}
			}
		}
	}

	/**
	 * Handles the row context menu: app details settings, sharing one app, the store page (falling
	 * back to the web page when no app handles market: links), or launching the app. Returns false
	 * for other items so they pass on to other handlers.
	 */
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		int id = menuItem.getItemId();
		if (id == R.id.details_ctx) {
			App app = (App) appListAdapter.getItem(info.position);
			Uri packageURI = Uri.parse("package:" + app.pname);
			Intent intent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
			startActivity(intent);
		} else if (id == R.id.share_ctx) {
			ArrayList<App> appsToShare = new ArrayList<App>();
			App app = (App) appListAdapter.getItem(info.position);
			appsToShare.add(app);
			Share.shareApps(this, appsToShare);
		} else if (id == R.id.playstore_ctx) {
			App app = (App) appListAdapter.getItem(info.position);
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + app.pname)));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id="
								+ app.pname)));
			}
		} else if (id == R.id.open_ctx) {
			App app = (App) appListAdapter.getItem(info.position);
			// Any exception while getting or starting the launch intent is caught and shown as the
			// cannotOpen toast.
			try {
				Intent LaunchIntent = getPackageManager()
						.getLaunchIntentForPackage(app.pname);
				startActivity(LaunchIntent);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.cannotOpen),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

		} else
			ret = false;

		return ret;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.position indexes the adapter's current order, the same list that
		// onContextItemSelected reads, so both resolve to the same app while the list is
		// unchanged.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		App app = (App) appListAdapter.getItem(info.position);

		menu.setHeaderTitle(app.appname + " " + app.versionName);

		menu.setHeaderIcon(app.icon);
		getMenuInflater().inflate(R.menu.feedlist_context_menu, menu);
	}
}
