package ads.interstitial.core.manager;

import android.app.Activity;
import android.app.Application;

import com.jalrito.advertisement.ads.InterstitialAdManager;

/**
 * Shows an interstitial on request, as the fallback when no rewarded ad loaded: it loads one
 * through the app's InterstitialAdManager and shows it as soon as it is ready.
 */
public class InterstitialAdController {
    private static InterstitialAdController instance;

    public static synchronized InterstitialAdController getInstance(Application application) {
        if (instance == null) {
            instance = new InterstitialAdController();
        }
        return instance;
    }

    public void showAd(Activity activity) {
        final InterstitialAdManager manager = new InterstitialAdManager(activity);
        manager.setListener(new InterstitialAdManager.InterstitialListener() {
            @Override
            public void onAdClosed() {
                manager.destroy();
            }

            @Override
            public void onAdReady() {
                manager.show();
            }
        });
        manager.prepareSequence();
    }
}
