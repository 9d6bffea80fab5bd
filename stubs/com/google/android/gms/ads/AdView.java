// Stand-in for the ad service's AdView (play-services-ads is served at no version): empty, no ads.
package com.google.android.gms.ads;

/**
 * Empty here, unlike the library's AdView, a view that loads banner ads.
 */
public class AdView {
}
