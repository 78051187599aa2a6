/*
 * Parses one beacon advertisement out of a raw scan record and keeps per-beacon state across later
 * scans. fromScanRecord walks the record's length-prefixed structures and hands a matching offset
 * to parseBeacon, which reads the fields at fixed offsets. updateFrom folds newer sightings into a
 * kept instance. evaluateTrigger and shouldRefresh share missCount and the timestamps to decide
 * when a beacon is reported again.
 */
package com.cyrevik.androidsdk;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.UUID;

class Beacon implements Comparable {
    protected static final byte[] iBeaconPrefix = {76, 0, 2, 21};
    private String label;
    private String uuid;
    int major = 0;
    int minor = 0;
    int txPower = 0;
    int rssi = 0;
    int flags = 0;
    long lastSeenTime = 0;
    public int missCount = 0;
    private long lastNotifyTime = 0;
    private int proximity = 0;
    long lastActionTime = 0;

    protected Beacon(String uuid, int major, int minor, int txPower, int flags) {
        this.uuid = uuid.toUpperCase();
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.flags = flags;
        // Starting at 2 makes the first evaluateTrigger call within 10 s of creation return 1,
        // because a sighting after two or more misses is what returns 1.
        this.missCount = 2;
        this.lastSeenTime = System.currentTimeMillis();
        this.lastNotifyTime = this.lastSeenTime;
        this.lastActionTime = this.lastSeenTime;
    }

    /**
     * Checks at most two structures. A length byte other than 26 moves the offset past that
     * structure, so a first byte of 3 moves it to offset 4. A length-26 structure with 2 four
     * bytes further on is parsed. Returns null when no pass yields a beacon.
     */
    public static Beacon fromScanRecord(byte[] scanRecord, int rssi) {
        int startByte = 0;
        for (int attempt = 0; attempt < 2; attempt++) {
            if (startByte < 0 || startByte >= scanRecord.length) {
                break;
            }
            if (scanRecord[startByte] != 26) {
                // skip to the next advertisement structure
                startByte += scanRecord[startByte] + 1;
            } else if (matchesAt(scanRecord, startByte + 4, new byte[]{2})) {
                Beacon beacon = parseBeacon(scanRecord, startByte);
                if (beacon != null) {
                    beacon.rssi = rssi;
                    return beacon;
                }
            }
        }
        return null;
    }

    /**
     * Reads the 16 bytes as two big-endian longs, most significant first, which gives
     * java.util.UUID's lowercase hyphenated text; the constructor then upper-cases it.
     */
    private static String toUuidString(byte[] bytes) {
        LongBuffer buf = ByteBuffer.wrap(bytes).asLongBuffer();
        UUID uuid = new UUID(buf.get(0), buf.get(1));
        return uuid.toString();
    }

    private static boolean matchesAt(byte[] data, int offset, byte[] pattern) {
        if (pattern.length > data.length - offset) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The length check makes offset 26, the last fixed byte read, available. The uuid comes from
     * offsets 6 to 21, and txPower stays a signed byte. Example: bytes 0x01 0x02 at offsets 22 and
     * 23 give major 258.
     */
    private static Beacon parseBeacon(byte[] data, int startIndex) {
        int major;
        int minor;
        byte[] uuidBytes = new byte[16];
        if (startIndex < 0 || data.length <= startIndex + 26) {
            return null;
        }
        System.arraycopy(data, startIndex + 6, uuidBytes, 0, uuidBytes.length);
        String uuidString = toUuidString(uuidBytes);
        // major and minor are big-endian 16-bit values
        if (uuidString != null && (major = (((data[startIndex + 22] & 255) << 8) | (data[startIndex + 23] & 255))) >= 0 && major < 65536 && (minor = (((data[startIndex + 24] & 255) << 8) | (data[startIndex + 25] & 255))) >= 0 && minor < 65536) {
            byte txPower = data[startIndex + 26];
            int flags = 0;
            if (data.length > startIndex + 55 && data[startIndex + 49] == 13) {
                flags = data[startIndex + 55];
            }
            Beacon beacon = new Beacon(uuidString, major, minor, txPower, flags);
            return beacon;
        }
        return null;
    }

    protected int getTxPower() {
        return this.txPower;
    }

    /**
     * Returns 1 only when the other beacon has a lower rssi and was last seen less than 3000 ms
     * after this one; otherwise it returns -1, and never 0. For example, this at -60 and the other
     * at -70 seen 1000 ms later give 1.
     */
    public int compareProximity(Beacon beacon) {
        boolean distance;
        boolean fresh;
        if (beacon.rssi < this.rssi) {
            distance = true;
        } else {
            distance = false;
        }
        if (beacon.lastSeenTime - this.lastSeenTime < 3000) {
            fresh = true;
        } else {
            fresh = false;
        }
        if (!distance || !fresh) {
            return -1;
        }
        return 1;
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    protected int getMajor() {
        return this.major;
    }

    /**
     * Keeps 70% of the old rssi and adds 30% of the new, truncating toward zero: -60 and -80 give
     * -42 + -24 = -66. Label, missCount and the notify times are left as they were.
     */
    public void updateFrom(Beacon newerBeacon) {
        double rssiSmooth;
        rssiSmooth = this.rssi * 0.7;
        this.rssi = (int) (rssiSmooth + newerBeacon.rssi * 0.3);
        this.flags = newerBeacon.flags;
        this.lastSeenTime = System.currentTimeMillis();
        this.proximity = newerBeacon.getProximity();
    }

    protected int getMinor() {
        return this.minor;
    }

    @Override // java.lang.Comparable
    public int compareTo(Object obj) {
        return compareProximity((Beacon) obj);
    }

    public int getRssi() {
        return this.rssi;
    }

    protected long getLastSeenTime() {
        return this.lastSeenTime;
    }

    protected String getUuid() {
        return this.uuid;
    }

    public String getIdentityKey() {
        return this.uuid + "," + this.major + "," + this.minor;
    }

    public int getProximity() {
        return this.proximity;
    }

    public String getProximityName() {
        switch (this.proximity) {
            case 0:
                return "immediate";
            case 1:
                return "near";
            case 2:
                return "far";
            default:
                return "unknown";
        }
    }

    /**
     * Returns 1 for a sighting within 10 s after two or more misses, 0 for one after fewer, 2 on
     * exactly the second straight miss and -1 on other misses. For example, after 10 s unseen,
     * successive calls give -1, 2, -1, and the next sighting gives 1.
     */
    public int evaluateTrigger() {
        long interval = System.currentTimeMillis() - this.lastSeenTime;
        if (interval < 10000) {
            if (this.missCount >= 2) {
                this.missCount = 0;
                this.lastNotifyTime = System.currentTimeMillis();
                this.lastActionTime = this.lastNotifyTime;
                return 1;
            }
            this.missCount = 0;
            return 0;
        }
        this.missCount++;
        if (this.missCount == 2) {
            return 2;
        }
        return -1;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Returns true at most once per 60 s and restarts the window itself, so each true result uses
     * up the refresh.
     */
    boolean shouldRefresh() {
        if (System.currentTimeMillis() < this.lastNotifyTime + 60000) {
            return false;
        }
        this.lastNotifyTime = System.currentTimeMillis();
        return true;
    }

    boolean hasLabel() {
        return this.label != null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Beacon{");
        sb.append("uuid=").append(this.uuid);
        sb.append(", major=").append(this.major);
        sb.append(", minor=").append(this.minor);
        sb.append(", txPower=").append(this.txPower);
        sb.append(", rssi=").append(this.rssi);
        sb.append('}');
        return sb.toString();
    }
}
