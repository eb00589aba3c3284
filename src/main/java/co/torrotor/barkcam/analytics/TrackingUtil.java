package co.torrotor.barkcam.analytics;

import co.torrotor.barkcam.util.BarkLog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage events. The app names no analytics service, so an event goes to BarkLog only.
 */
public class TrackingUtil {
    private static final String TAG = TrackingUtil.class.getSimpleName();

    private TrackingUtil() { }

    public static class Event {
        private final String mName;
        private final Map<String, Object> mProps = new LinkedHashMap<>();

        public Event(String name) {
            mName = name;
        }

        /**
         * Values are strings, numbers, null or arrays such as stack traces.
         */
        public Event prop(String key, Object value) {
            mProps.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            return this;
        }

        public void track() {
            BarkLog.d(TAG, mName + " " + mProps);
        }
    }
}
