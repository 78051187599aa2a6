/*
 * Value written to Firebase Realtime Database for each uploaded log file. It holds the file's
 * download URL in uid and the platform name.
 */
package led.template.debug;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class LogRecord {
    public String uid;
    public String platform;

    /**
     * Firebase needs a no-argument constructor to read records back into objects.
     */
    public LogRecord() {
    }

    public LogRecord(String uid, String platform) {
        this.uid = uid;
        // The platform argument is not used; this constructor always stores "Android".
        this.platform = "Android";
    }

}
