// Stand-in (stubs/): the ad network, which cannot be had here; it never fills an ad.
package rc4812.android.classicmasterthinker.admobAdsLib;

/**
 * Stand-in for the ad network's interstitial controller. The ad SDK is not part of this build, so
 * this class makes no requests and never fills an ad: show() never displays anything.
 */
public final class InterstitialController {

    public final AdUnit adUnit = new AdUnit();

    /** Asks for an ad; no ad ever arrives. Clears a pause set while settings were changed. */
    public void load() {
        adUnit.setPaused(false);
    }

    public void preload() {
        load();
    }

    /** Shows the loaded ad, of which there never is one. */
    public void show() {
    }

    public void resume() {
        adUnit.setPaused(false);
    }

    public void destroy() {
        adUnit.setPaused(true);
    }
}
