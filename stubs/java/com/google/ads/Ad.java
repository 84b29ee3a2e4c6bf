/*
 * Stand-in for the old AdMob SDK, which no registry serves: an ad service is not rebuilt here.
 */
package com.google.ads;

public interface Ad {
}
