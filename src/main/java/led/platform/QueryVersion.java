/*
 * Reports details of the running app and device as a Version node. These are the platform, app
 * version and build, package name, SDK level, OS release, push token, device name, a fixed core
 * version, and a map of capability flags. generate reads package info from the current activity
 * each time it runs. If a step inside the try throws, the exception is swallowed, and the node
 * keeps only the entries added before that step, which always include Platform.
 */
package led.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.android.GuiGlobals;
import app.android.MainActivity;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Evaluator;
import ledata.core.Generator;
import ledata.core.Instance;
import ledata.core.TypeFactory;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

/**
 * Returns information about the current LED runtime.
 *  - Returns the current version
 *  - Returns the current platform.
 */
public class QueryVersion extends TypeFactory {

    @Override
    public Context2 instantiate(DataNode def, Context2 context) {
        Instance newInstance = new VersionQueryInstance(this,def,context);
        newInstance.init();
        return newInstance;
    }

    public static class VersionQueryInstance extends Generator implements Evaluator {

        /**
         * Reported as CoreVersion, separately from the app's own versionName.
         */
        private final String coreVersion = "11";

        public VersionQueryInstance (TypeFactory def, DataNode date, Context2 context){
            super(def,date,context);
        }

        @Override
        public ActionResult select(String s) {
            return Binding.empty();
        }

        /**
         * Returns the version information.
         */

        @Override
        public DataNode generate() {
            // GuiGlobals must hold an activity when generate runs, because the package manager and
            // package name come from it.
            Context context = GuiGlobals.getActivity();
            HashMap<String,Object> child = new HashMap<String,Object>();
            // Adds the platform tag
            child.put("Platform","Android");
            try {
                // Flag 0 requests basic package info only. NameNotFoundException is caught below
                // together with every other exception.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Add the version tag
                child.put("Version", packageInfo.versionName);
                // versionCode is an int written out as decimal text, so 42 becomes "42".
                child.put("Build", String.format("%d",packageInfo.versionCode));
                child.put("BundleName", context.getPackageName());
                // Build.VERSION.SDK is the API level given as a string.
                child.put("SDK",android.os.Build.VERSION.SDK);
                child.put("OSVersion",android.os.Build.VERSION.RELEASE);
                child.put("TargetIdentifier", MainActivity.getPushToken());
                child.put("DeviceName",getDeviceName());
                child.put("CoreVersion",coreVersion);

                // Every flag has the value Y, and the whole map is nested under ExtraData.
                HashMap<String,Object> extraCapabilities = new HashMap<String,Object>();
                extraCapabilities.put("PreferValidXml","Y");
                extraCapabilities.put("SupportsHttpToFile","Y");
                extraCapabilities.put("backWebView","Y");
                extraCapabilities.put("SupportsJsonFileOps","Y");
                extraCapabilities.put("SupportsShare","Y");
                extraCapabilities.put("ApplicationSupportsOverlay","Y");
                extraCapabilities.put("ApplicationSupportsRemoteDebug","Y");

                child.put("ExtraData",extraCapabilities);

            }
            catch (Exception e){
            }
            // Built even after a failure, so the caller always receives a node named Version.
            return DataNode.wrap(child,"Version",true);

        }

        /**
         * Avoids printing the manufacturer twice when the model already starts with it.
         * Manufacturer acme with model X1 gives "Acme X1", and model "acme X1" gives "Acme X1".
         * The prefix check is case-sensitive.
         */
        public String getDeviceName(){
            /**
             Returns the consumer friendly device name
             */
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }

        }

        /**
         * Changes only the first character. "acme" becomes "Acme", "ACME" comes back unchanged,
         * and null or empty input gives an empty string.
         */
        private String capitalize(String s) {
            /**
             * Capitalizes the first letter of a string.
             */
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }

        @Override
        public List<Object> children() {
            // No children.
            return new ArrayList<Object>();
        }
    }


}
