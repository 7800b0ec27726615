/*
 * Records usage events as info lines in AppLog under the tag "Analytics", one line per event.
 */
package app.util;

import java.util.Map;

/**
 * Usage events. The app has no analytics service and the backend takes no events, so each event
 * goes to the app log (AppLog), which the log upload sends on.
 */
public class AnalyticsUtil {

    public static void trackEvent(String event) {
        AppLog.logInfo("Analytics", "event=" + event);
    }

    public static void trackEventWithParams(String event, Map<String, String> params) {
        // The params are printed with the map's toString; a null map prints as "null" and does not
        // throw.
        AppLog.logInfo("Analytics", "event=" + event + " params=" + params);
    }
}
