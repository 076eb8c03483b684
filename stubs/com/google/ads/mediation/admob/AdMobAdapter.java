// Stand-in for the Mobile Ads SDK's AdMob adapter, which is not served here: only its class is
// used, as the key of the ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
