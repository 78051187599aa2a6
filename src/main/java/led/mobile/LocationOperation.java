/*
 * Provides an action type that controls a LocationManager instance or reports whether location is
 * switched on. execute resolves LocationManagerName to a child instance and Operation to a
 * command. turnOn and turnOff call the manager's start and stop methods, status checks the system
 * location setting and returns a boolean node, and any other command fails the current scope.
 * Every command except status returns a null node.
 */
package led.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import led.beacon.BeaconsHelper;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class LocationOperation extends TypeFactory {
    /**
     * Log tag used for this class's messages.
     */
    public static final String TAG = "LocationOperation";

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        Instance instance = new LocationOperationRunner(this, argNode, currentContext);
        instance.init();
        return instance;
    }

    public static class LocationOperationRunner extends Action implements Producer {
        /**
         * Raw attribute objects, fetched on first use and resolved again with the current
         * converter on each call.
         */
        private Object operationCache;
        private Object managerNameCache;

        public LocationOperationRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        public static boolean isLocationEnabled(Context context) {
            // Starts at the off mode, so a setting that cannot be read counts as disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            String locationProviders;
            boolean isLocationEnabled;

            // From KitKat on, the setting is a single location mode; older releases store a list
            // of allowed providers instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    // A missing setting is logged, and locationMode keeps its off value.
                    AppLogger.getInstance().exception(TAG, e);
                } finally {
                    // Computed in finally, so it is set whether or not the lookup threw.
                    isLocationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
                }
                return isLocationEnabled;
            } else {
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // Any non-empty provider list counts as enabled, while null or empty counts as
                // disabled.
                isLocationEnabled = !TextUtils.isEmpty(locationProviders);
                return isLocationEnabled;
            }
        }

        public String getOperation() {
            DataNode node = getOperationArg(getRuntime().getCurrentScope().getConverter());
            return readString(node, getRuntime().getCurrentScope().getConverter(), "Operation");
        }

        public DataNode getOperationArg(ValueConverter resolver) {
            if (operationCache == null) operationCache = getAttrObject("Operation");
            // Only the attribute lookup is cached; the value is resolved with the given converter
            // on every call.
            return resolveSource(operationCache, resolver);
        }

        @Override
        public ActionResult select(String action) {
            return Binding.empty();
        }

        public DataNode getLocationManagerArg(ValueConverter resolver) {
            if (managerNameCache == null) managerNameCache = getAttrObject("LocationManagerName");
            return resolveSource(managerNameCache, resolver);
        }

        public String getLocationManagerName() {
            DataNode node = getLocationManagerArg(getRuntime().getCurrentScope().getConverter());
            return readString(node, getRuntime().getCurrentScope().getConverter(), "LocationManagerName");
        }

        @Override
        public List<Object> children() {
            // This action has no child elements, so it returns a fresh empty list.
            return new ArrayList();
        }

        @Override
        public DataNode execute() {
            // Looks up the location manager instance by its configured name
            LocationManager.LocationManagerRunner locationManager = (LocationManager.LocationManagerRunner) getChild2(getLocationManagerName());
            // The manager is looked up and cast before the command is read, so a name resolving to
            // a child of another type makes the cast fail for every command, status included.
            String option = getOperation();
            // Commands are matched ignoring case.
            if (option.equalsIgnoreCase("turnOn"))
                locationManager.startLocationUpdates();
            else if (option.equalsIgnoreCase("turnOff"))
                locationManager.stopLocationUpdates();
            else if (option.equalsIgnoreCase("status")) {

                final Context context = GuiGlobals.getActivity().getApplicationContext();

                // Checking status also calls BeaconsHelper.startIfEnabled with the application
                // context before the location setting is read.
                BeaconsHelper.getInstance().startIfEnabled(context);


                boolean locationEnabled = isLocationEnabled(GuiGlobals.getActivity().getApplicationContext());

                if (locationEnabled) {
                    AppLogger.getInstance().info(TAG, "LocationEnabled");
                    // Returns a boolean node here, skipping the null-node return at the end.
                    return DataNode.wrap(true);

                } else {
                    AppLogger.getInstance().info(TAG, "Location Not Enabled");
                    return DataNode.wrap(false);
                }

            } else {
                // An unknown command such as "pause" fails the current scope with the command
                // text, then falls through to return a null node.
                getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s", option));
            }

            return DataNode.nullNode();
        }


    }
}
