/*
 * Chooses one app to promote from a list stored as JSON in settings. It skips the running app,
 * installed apps, banned entries, apps excluded by related-app groups and, on request, apps
 * already shown as ads. The class also checks connectivity, tests whether a package is installed
 * and starts a remote config sync. pickRecommendApp depends on isNetworkAvailable and
 * isPackageInstalled; getInstance creates the instance on first use, and the instance keeps no
 * state of its own.
 */
package com.jalrito.utilscommon.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.kts.model.RecommendApp;
import com.jalrito.utilscommon.kts.model.RelateApp;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RecommendManager {
    private static RecommendManager instance;

    public static RecommendManager getInstance() {
        if (instance == null) {
            instance = new RecommendManager();
        }
        return instance;
    }

    /**
     * Returns null when offline, when the stored list is absent, when every entry is filtered out,
     * or when any exception occurs; the exception is logged. With excludeShownAds set, ids found in
     * the ad ids are excluded too.
     */
    public RecommendApp pickRecommendApp(Context context, boolean excludeShownAds) {
        RecommendApp optimizeRecommendApp = null;
        try {
            if (isNetworkAvailable(context)) {
                SettingsStore prefs = new SettingsStore(context);
                // A missing or empty stored string makes Gson return null, which skips all of the
                // work below.
                List<RecommendApp> listOfRecommendApps = new Gson().fromJson(prefs.getRecommendAppJson(), new TypeToken<ArrayList<RecommendApp>>() {
                }.getType());
                if (listOfRecommendApps != null){
                    // Shuffling first means the early returns below favor a random qualifying
                    // entry rather than the first one in stored order.
                    Collections.shuffle(listOfRecommendApps);
                    // Each related-app group excludes apps: all of its apps when the group
                    // contains this app's package, or all but one randomly kept member when the
                    // group has two or more apps. For example, a group [a, b, c] keeps one, say b,
                    // and excludes a and c; a single-app group without this package excludes
                    // nothing.
                    List<RelateApp> listOfRelateApps = new Gson().fromJson(prefs.getRelateAppJson(), new TypeToken<ArrayList<RelateApp>>() {}.getType());
                    List<String> excludedApps = new ArrayList<>();
                    if (listOfRelateApps != null) {
                        for (RelateApp app : listOfRelateApps) {
                            if (app.getApps().contains(context.getPackageName())) {
                                excludedApps.addAll(app.getApps());
                            } else if (app.getApps().size() > 1) {
                                Random random = new Random();
                                int i = random.nextInt(app.getApps().size());
                                List<String> apps = app.getApps();
                                // remove(int) drops the kept member from the group's own list, so
                                // the rest of the list is what gets excluded.
                                apps.remove(i);
                                excludedApps.addAll(apps);
                            }
                        }
                    }
                    List<RecommendApp> listRecommend = new ArrayList<>();
                    for (RecommendApp recommendApp : listOfRecommendApps) {
                        boolean isBannedApp = false;
                        if (recommendApp.getBannedApp() != null) {
                            isBannedApp = recommendApp.getBannedApp();
                        }
                        // Skips the running app, entries in the exclusion list, apps already
                        // installed and banned entries; a null banned flag counts as not banned.
                        if (!recommendApp.getId().equals(context.getPackageName())
                                && !excludedApps.contains(recommendApp.getId())
                                && !isPackageInstalled(recommendApp.getId(), context)
                                && !isBannedApp) {
                            Boolean isAdsApp = false;
                            if (excludeShownAds) {
                                if (prefs.getAdIds().contains(recommendApp.getId())) {
                                    isAdsApp = true;
                                }
                            }
                            if (!isAdsApp) {
                                listRecommend.add(recommendApp);
                                DebugLog.verbose("Api", "recommendApp" + recommendApp.getId());
                                // prioritized or new apps are returned right away
                                if (recommendApp.getAppPriority() != null) {
                                    // Priority 1 always returns at once. A priority p above 1
                                    // returns when nextInt(p) gives 1, a one-in-p chance, so a
                                    // priority of 4 wins a quarter of the time. Zero, negative or
                                    // null priorities never return early.
                                    if (recommendApp.getAppPriority() > 1) {
                                        Random rand = new Random();
                                        int i1 = rand.nextInt(recommendApp.getAppPriority());
                                        DebugLog.verbose("Api", "i1" + i1);
                                        if (i1 == 1) {
                                            return recommendApp;
                                        }
                                    } else if (recommendApp.getAppPriority() == 1) {
                                        return recommendApp;
                                    }
                                }
                                // A new-app flag returns the entry at once, even when the priority
                                // draw above failed.
                                if (recommendApp.getNewApp() != null && recommendApp.getNewApp()) {
                                    DebugLog.verbose("Api", "recommendApp.getNewApp()" + recommendApp.getNewApp());
                                    return recommendApp;
                                }
                            }
                        }


                    }
                        // With no early return, one collected entry is picked uniformly at random;
                        // an empty list leaves the result null.
                        if (listRecommend.size() > 1)  {
                            Random rand = new Random();
                            optimizeRecommendApp = listRecommend.get(rand.nextInt(listRecommend.size()));
                        } else if (listRecommend.size() == 1) {
                            optimizeRecommendApp = listRecommend.get(0);
                        } else {
                            optimizeRecommendApp = null;
                        }
                }
            }
        } catch (Exception e) {
            // Malformed JSON or any other failure is logged and yields null.
            MainApplication.logException(e);
        }
        return optimizeRecommendApp;
    }

    /**
     * Counts the active network as usable when it is connected over Wi-Fi, mobile, Ethernet or
     * VPN. Builds before M check the legacy NetworkInfo type, and later ones check the transports
     * of the active network. A missing manager, no active network or any exception gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null) {
                        return info.isConnected() && (info.getType() == ConnectivityManager.TYPE_ETHERNET
                                || info.getType() == ConnectivityManager.TYPE_WIFI
                                || info.getType() == ConnectivityManager.TYPE_MOBILE
                                || info.getType() == ConnectivityManager.TYPE_VPN);

                    }
                } else {
                    Network nw = connectivityManager.getActiveNetwork();
                    if (nw != null) {
                        NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                        return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    }
                }
            }
            return false;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * A package counts as installed when its info can be read; the not-found exception, like any
     * other, yields false.
     */
    public boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls c on the remote config and, when the task's n check is true, logs and calls b on the
     * instance. Exceptions thrown while starting are recorded with api and
     * syncOptimizeRecommendApp details.
     */
    public void syncRemoteConfig() {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.c()
                    .addOnCompleteListener(task -> {
                        if (task.n()) {
                            DebugLog.verbose("Api", "FirebaseRemoteConfig activateFetched");
                            FirebaseRemoteConfig.getInstance().b();
                        }
                    });
        } catch (Exception e) {
            MainApplication.logExceptionWithDetails(e, "api", "syncOptimizeRecommendApp");
        }
    }
}
