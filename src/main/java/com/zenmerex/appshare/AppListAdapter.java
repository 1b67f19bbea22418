/*
 * Shows a list of App objects as rows with name, install date, icon and a checkbox. The list is
 * the caller's own object, held by reference, so sorting, adding and removing change it in place,
 * and each change calls notifyDataSetChanged so the view redraws. Whether a row shows its checkbox
 * depends on the shared batch-mode flag of the main activity and on each App's checked flag.
 */
package com.zenmerex.appshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AppListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Static, so each new adapter replaces it with an inflater from its own activity.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<App> appList;

	public AppListAdapter(Activity a, ArrayList<App> ar) {
		activity = a;
		appList = ar;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return appList.size();
	}

	public Object getItem(int position) {
		if (appList == null) return null;
		return appList.get(position);
	}
	
	public void addItem(App app){
		if (appList == null) return;
		appList.add(app);
		notifyDataSetChanged();
	}
	
	public void uncheckAll(){
		for (int i = 0; i < appList.size(); i++) {
			appList.get(i).checked = false;
		}
		notifyDataSetChanged();
	}
	
	// Returns true if the removed app was checked
	public boolean removeItem(String pname){
		boolean ret = false;
		if (appList == null) return ret;
		
		// Only the first entry with a matching package name is removed; the loop stops right after
		// removing, so the index shift caused by remove does not matter.
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).pname.equals(pname)){
				if (appList.get(i).checked)
					ret = true;
				
				appList.remove(i);
				notifyDataSetChanged();
				break;
			}
		}
		return ret;
	}
	
	public void sortAlpha(){
		Collections.sort(appList,new NameComparator());
		notifyDataSetChanged();
	}
	
	public void sortDate(){
		Collections.sort(appList,new DateComparator());
		notifyDataSetChanged();		
	}


	public long getItemId(int position) {
		return position;
	}

	public class NameComparator implements Comparator<App> {
		@SuppressLint("DefaultLocale")
		@Override
		public int compare(App p1, App p2) {
			// Both names are lower-cased with the default locale so case does not affect order,
			// e.g. "apps" sorts before "Browser".
			String name1 = p1.appname.toLowerCase();
			String name2 = p2.appname.toLowerCase();
			return name1.compareTo(name2);
		}
	}
	
	// Newest install first
	public class DateComparator implements Comparator<App> {
		@Override
		public int compare(App p1, App p2) {
			Date date1 = new Date(p1.installDatems);
			Date date2 = new Date(p2.installDatems);
			return date2.compareTo(date1);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused and only a missing one is inflated, so every field below is set
		// again to overwrite the previous item's values.
		if (convertView == null) vi = inflater.inflate(R.layout.list_row, null);
		App app = appList.get(position);

		TextView title = vi.findViewById(R.id.title);
		TextView sub = vi.findViewById(R.id.installDate);
		ImageView image = vi.findViewById(R.id.list_image);
		CheckBox checkBox = vi.findViewById(R.id.checkBox);

		title.setText(app.appname);
		sub.setText(app.installDate);
		image.setImageDrawable(app.icon);
		if (MainActivity.batchMode) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(app.checked);
		} else {
			// Unticked as well as hidden so a recycled row never keeps a stale tick when batch
			// mode is off.
			checkBox.setChecked(false);
			checkBox.setVisibility(View.INVISIBLE);
		}

		return vi;
	}
}
