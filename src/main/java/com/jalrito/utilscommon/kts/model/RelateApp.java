package com.jalrito.utilscommon.kts.model;

import java.util.List;

/**
 * A group of related apps (package names), as read by Gson from the relate-app JSON list.
 */
public class RelateApp {
    private List<String> apps;

    public List<String> getApps() {
        return apps;
    }
}
