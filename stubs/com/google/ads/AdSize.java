// Stand-in for the old ad SDK's AdSize (no registry serves that SDK): only the size the app asks for.
package com.google.ads;

public class AdSize {
	/** Full width, a phone banner's height. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	/**
	 * Always 50 dp; the SDK's smart banner is 32, 50 or 90 by screen.
	 */
	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
