package com.talnolio.ls;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.RebelUsers;

import models.AccessToken;

import play.Application;
import play.GlobalSettings;
import play.Logger;
import play.libs.Json;

public class Global extends GlobalSettings {

    /**
     * The two start-up repairs, run once the evolutions are applied.
     */
    @Override
    public void onStart(Application app) {
        AccessToken.fixModel();
        RebelUsers.amendBlockedUsers();
    }

    /**
     * Stand-in: the maker's tracking service cannot be had, so the event is written as one JSON
     * line to the logger "tracking" instead of being sent.
     */
    public static void sendTrackingMessage(Object event) {
        ObjectNode line = Json.newObject();
        line.put("event", event.getClass().getSimpleName());
        line.put("data", Json.toJson(event));
        Logger.of("tracking").info(line.toString());
    }
}
