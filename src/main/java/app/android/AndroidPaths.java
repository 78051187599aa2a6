package app.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Sets the root folder of the app's files: the AndroidRootPath system property, read back by the
 * path resolver and the activity, always ending with a separator.
 */
public class AndroidPaths {

    /**
     * The app's folder on external storage when that is mounted, as the log file needs, else its
     * private files folder.
     */
    public static void setRootPath(Context context, String packageName) {
        // Starts null so the private folder below also covers unmounted storage.
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            root = context.getExternalFilesDir(null);
        // getExternalFilesDir can return null even while storage reports mounted, so null is
        // checked again here.
        if (root == null)
            root = context.getFilesDir();
        // The trailing separator lets readers append a file name directly.
        System.setProperty("AndroidRootPath", root.getAbsolutePath() + File.separator);
    }
}
