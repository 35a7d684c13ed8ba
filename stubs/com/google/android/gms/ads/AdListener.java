// Stand-in for the ads SDK (play-services-ads is not served here): no ad ever loads, so no callback comes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
