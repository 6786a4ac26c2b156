/*
 * Reads the server's ls.* settings from the running Play application's configuration, each with a
 * default used when the key is absent.
 */
package com.talnolio.ls;

import play.Play;

/**
 * The server's switches, read from application.conf.
 */
public class Configuration {

    public static boolean isOfflineTokensForbidden() {
        return conf().getBoolean("ls.offlineTokensForbidden", false);
    }

    public static boolean isOverrideAverageRedeployTime() {
        return conf().getBoolean("ls.overrideAverageRedeployTime", false);
    }

    public static long getAverageRedeployTime() {
        return conf().getLong("ls.averageRedeployTime", 146L);
    }

    /**
     * Looked up on every call, so the Play application must already be running.
     */
    private static play.Configuration conf() {
        return Play.application().configuration();
    }
}
