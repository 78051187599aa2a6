/*
 * Holds one beacon sighting that BeaconsHelper builds from intent extras; the constructor sets
 * each field through its setter. The fields have package access and no getters, so only code in
 * led.beacon can read them.
 */
package led.beacon;

/**
 * Details of a beacon sighting reported by the beacon service.
 */
public class BeaconEvent {
    String proximity;
    String beaconId;
    /**
     * Zero when the intent lacks the extra, since that is the default BeaconsHelper passes; rssi
     * works the same way.
     */
    int minor;
    int major;
    String uuid;
    int rssi;

    public BeaconEvent(String proximity, String beaconId, int minor, int major, String uuid, int rssi){
        this.setProximity(proximity);
        this.setBeaconId(beaconId);
        this.setMinor(minor);
        this.setMajor(major);
        this.setUuid(uuid);
        this.setRssi(rssi);
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setProximity(String proximity) {
        this.proximity = proximity;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
