// Stand-in (stubs/): the ad network, which cannot be had here; it never fills an ad.
package rc4812.android.classicmasterthinker.admobAdsLib;

/**
 * Stand-in for an ad unit of the ad network, which is not part of this build. It only records
 * whether ads are paused; it never holds an ad.
 */
public final class AdUnit {

    public volatile boolean paused;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
