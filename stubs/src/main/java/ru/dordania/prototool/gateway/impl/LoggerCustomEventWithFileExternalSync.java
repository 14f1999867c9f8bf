package ru.dordania.prototool.gateway.impl;

import com.google.gson.Gson;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's outside event logging service (not served by any registry): writes
 * each custom event as one line to the "custom-events" log.
 */
public class LoggerCustomEventWithFileExternalSync {
    private static final Logger log = LoggerFactory.getLogger("custom-events");
    private static final Gson gson = new Gson();

    public void addCustomEvent(long accountId, long profileId, String name, Map<String, String> params) {
        log.info(accountId + " " + profileId + " " + name + " " + gson.toJson(params));
    }
}
