package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's video player: it opens and closes a channel's live or recorded stream
 * and tells which are open; no video is fetched or shown.
 */
public class DevicePlayer {
    private static final List<String> streams = new ArrayList<String>();

    /** Opens a stream and returns its handle. */
    public static String open(String deviceId, int channel, String user, String pwd, boolean live) {
        String stream = deviceId + "/" + channel + "/" + (live ? "live" : "record");
        streams.add(stream);
        return stream;
    }

    public static void close(String stream) {
        streams.remove(stream);
    }

    public static List<String> openStreams() {
        return new ArrayList<String>(streams);
    }
}
