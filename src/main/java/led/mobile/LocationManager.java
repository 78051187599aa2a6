/*
 * Provides an instance type that turns device location fixes into calls of its OnPosition child.
 * Updates start lazily: startLocationUpdates chooses Google Play Services' fused location API when
 * it is available, and otherwise the platform GPS provider. Both paths pack latitude, longitude
 * and accuracy into a node named Position, queue it for OnPosition and run it at once. On the Play
 * Services path, a failed connection runs OnPositionFail inside a fresh call frame and logs the
 * error code, and stopLocationUpdates undoes whichever path was started.
 */
package led.mobile;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class LocationManager extends TypeFactory {
    /**
     * Parsed once per factory; it supplies PositionDesiredAccuracy, PositionDistanceFilter and an
     * OnPositionFail child of type actions.NOP, and stays null if the XML fails to parse.
     */
    private DataNode defaults;

    public LocationManager() {
        try {
            defaults = DataNode.NodeFactory.fromXmlString("<Defaults PositionDesiredAccuracy=\"AccuracyBest\" PositionDistanceFilter=\"0.0\"><OnPositionFail t=\"actions.NOP\"/></Defaults>");
        } catch (ParseException2 parseException2) {
            ErrorReporter.getReporter().logException(parseException2);
        }
    }

    @Override
    public Context2 instantiate(DataNode argNode, Context2 currentContext) {
        // Attaches the Defaults node to each instance's arguments before the runner is built.
        DataNode attrs = argNode.withChild(defaults);
        Instance instance = new LocationManagerRunner(this, attrs, currentContext);
        instance.init();
        return instance;
    }

    public static class LocationManagerRunner extends Instance {

        /**
         * Set after the first initLocationClient call so the backend is chosen only once per
         * runner; usingPlayServices records that choice and decides which fields the start and
         * stop methods use.
         */
        boolean initialized = false;
        boolean usingPlayServices = false;
        /**
         * Set only on the GPS path when updates start; stopLocationUpdates checks it for null to
         * know whether there is a registration to remove.
         */
        android.location.LocationManager systemLocationManager = null;
        GoogleApiClient googleApiClient;
        LocationCallbacks locationCallbacks;
        android.location.LocationListener locationListener;
        /**
         * Written by the LocationCallbacks constructor and replaced again in onConnected.
         */
        LocationRequest locationRequest;
        /**
         * Producers are fetched from child elements on first use and cached; a missing child
         * leaves the field null, so it is looked up again next time.
         */
        private Producer onPosition;
        private Producer onPositionFail;

        public LocationManagerRunner(TypeFactory typeFactory, DataNode attrs, Context2 parentContext) {
            super(typeFactory, attrs, parentContext);
        }

        private void initLocationClient() {
            // Play Services is used only when the availability check returns SUCCESS; any other
            // result falls back to the platform provider.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(GuiGlobals.getActivity()) == ConnectionResult.SUCCESS) {
                // Google Play Services is available
                usingPlayServices = true;
                // One callback object serves as connection listener, failure listener and fused
                // location listener, and its constructor also sets locationRequest.
                locationCallbacks = new LocationCallbacks();
                googleApiClient = new GoogleApiClient.Builder(GuiGlobals.getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) locationCallbacks)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) locationCallbacks)
                        .build();
            } else {
                // Listener for the platform GPS path; its fix handling matches
                // LocationCallbacks.onLocationChanged, so both backends deliver the same Position
                // node.
                locationListener = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Logger2 logger = AppLogger.getInstance();
                        if (logger.isEnabled()) {
                            logger.info("LocationManager:", location.toString());
                        }
                        HashMap result = new HashMap();
                        // Keys and node names are Lat, Long and horizontalAccuracy, and the float
                        // accuracy is widened to double.
                        result.put("Lat", DataNode.wrap(location.getLatitude(), "Lat"));
                        result.put("Long", DataNode.wrap(location.getLongitude(), "Long"));
                        result.put("horizontalAccuracy", DataNode.wrap((double) location.getAccuracy(), "horizontalAccuracy"));

                        // Queues OnPosition with the Position node as its argument; the next line
                        // drains the queue, so the handler runs inside this callback.
                        getRuntime().enqueue(getOnPosition(), DataNode.wrap(result, "Position"));

                        // Runs the queued producer with the position argument.
                        getRuntime().runPending();
                    }
                };
            }
            // Set on both paths, so the check in startLocationUpdates never runs this method
            // twice.
            initialized = true;
        }

        public Producer getOnPosition() {
            if (onPosition == null) onPosition = (Producer) getChildObject("OnPosition");
            return onPosition;
        }

        @Override
        public ActionResult select(String action) {
            // Maps the two event names to bindings over their producers; any other name gets an
            // empty binding.
            if ("OnPosition".equals(action))
                return new Binding(getOnPosition(), false);
            else if ("OnPositionFail".equals(action))
                return new Binding(getOnPositionFail(), false);
            else
                return Binding.empty();
        }

        public Producer getOnPositionFail() {
            if (onPositionFail == null) onPositionFail = (Producer) getChildObject("OnPositionFail");
            return onPositionFail;
        }

        public DataNode getOnPositionFailResult() {
            Producer producer = getOnPositionFail();
            // Runs the failure producer directly; reportError is the caller that wraps this in its
            // own call frame.
            return producer.produce();
        }

        public void startLocationUpdates() {
            // Nothing starts unless an OnPosition child exists, so a runner without a handler
            // never touches location services.
            if (getOnPosition() != null) {
                if (!initialized) initLocationClient();
                if (usingPlayServices) {

                    // Connecting only when not already connected avoids a second connect; updates
                    // are requested later, in onConnected.
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
                else {
                    // The system service is fetched from the activity each time updates start, and
                    // GPS fixes are requested at least 1000 ms apart with no minimum distance.
                    systemLocationManager = (android.location.LocationManager) GuiGlobals.getActivity().getSystemService(android.content.Context.LOCATION_SERVICE);
                    systemLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener);
                }
            }
        }

        public void stopLocationUpdates() {
            // If updates were never started, usingPlayServices is false and systemLocationManager
            // is null, so this does nothing.
            if (usingPlayServices) {
                if (googleApiClient.isConnected()) {
                    // Removing updates needs a connected client, so it runs before disconnect.
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationCallbacks);
                    googleApiClient.disconnect();
                }
            } else if (systemLocationManager != null) systemLocationManager.removeUpdates(locationListener);
        }

        @Override
        public List<Object> children() {
            ArrayList result = new ArrayList();
            // Only existing children are listed, in the order OnPosition then OnPositionFail.
            if (getOnPosition() != null) result.add(getOnPosition());
            if (getOnPositionFail() != null) result.add(getOnPositionFail());
            return result;
        }

        void reportError(String errorMsg) {
            // Opens a call frame with a null node as argument so OnPositionFail runs in its own
            // scope; endCall in finally closes the frame even if the producer throws, in which
            // case the log line below is skipped.
            ExecutionContext context = getRuntime().beginCall(DataNode.nullNode(), true);
            try {
                getOnPositionFailResult();
            } finally {
                getRuntime().endCall(context);
            }

            Logger2 logger = AppLogger.getInstance();
            // Logged only when the app logger is enabled, and only after the failure handler has
            // run.
            if (logger.isEnabled()) logger.error("LocationManager", String.format("Error: %s", errorMsg));
        }

        /**
         * A non-static inner class, so its callbacks reach the runner's googleApiClient, producers
         * and runtime.
         */
        class LocationCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                LocationListener {

            public LocationCallbacks() {

                super();

                // Initial request with balanced power accuracy and interval 0; onConnected
                // replaces it with a new request before asking for updates.
                locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setInterval(0L);

            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // The error code is turned into a decimal string for the failure log message.
                reportError(result.getErrorCode() + "");
            }

            @Override
            public void onConnectionSuspended(int cause) {

            }

            @Override
            public void onConnected(Bundle arg0) {

                // Updates are requested only once the client has connected, at high accuracy with
                // a one-second interval, and are delivered to this same object.
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(1000L);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }

            @Override
            public void onLocationChanged(Location location) {
                Logger2 logger = AppLogger.getInstance();
                if (logger.isEnabled()) {
                    logger.info("LocationManager:", location.toString());
                }
                HashMap result = new HashMap();
                result.put("Lat", DataNode.wrap(location.getLatitude(), "Lat"));
                result.put("Long", DataNode.wrap(location.getLongitude(), "Long"));
                result.put("horizontalAccuracy", DataNode.wrap((double) location.getAccuracy(), "horizontalAccuracy"));

                // Uses the same packing as the GPS listener: the Position node is queued for
                // OnPosition and run right away.
                getRuntime().enqueue(getOnPosition(), DataNode.wrap(result, "Position"));

                getRuntime().runPending();


            }

        }
    }
}
