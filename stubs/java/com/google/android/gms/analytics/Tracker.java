// Stand-in for Google Play services' analytics tracker (not served here).
package com.google.android.gms.analytics;

/**
 * Has none of the real tracker's send methods.
 */
public class Tracker {
}
