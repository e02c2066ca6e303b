/*
 * Gson fills these fields by name, and any field missing from the JSON stays null.
 */
package com.jalrito.utilscommon.kts.model;

/**
 * One app to recommend, as read by Gson from the recommend-app JSON list.
 */
public class RecommendApp {
    private String id;
    private String title;
    private String description;
    private String urlIcon;
    private String urlBanner;
    /**
     * Boxed types, so a missing value is null rather than 0 or false, and reading one needs a
     * null-safe check.
     */
    private Integer appPriority;
    private Boolean newApp;
    private Boolean bannedApp;

    /** The app's package name. */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public String getUrlBanner() {
        return urlBanner;
    }

    public Integer getAppPriority() {
        return appPriority;
    }

    public Boolean getNewApp() {
        return newApp;
    }

    public Boolean getBannedApp() {
        return bannedApp;
    }
}
