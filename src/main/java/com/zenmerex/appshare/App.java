/*
 * Plain data holder for one installed app, filled when the list is built and read by the list rows
 * and the share text.
 */
package com.zenmerex.appshare;

import android.graphics.drawable.Drawable;

public class App {
	public Drawable icon;
	public String dir = "";
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public boolean checked = false;
	public String installDate;
	public long installDatems;
	private long size;
	public String sizeString = "";
}
