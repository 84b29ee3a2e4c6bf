/*
 * Stand-in for the old AdMob SDK, which no registry serves: an ad service is not rebuilt here.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
}
