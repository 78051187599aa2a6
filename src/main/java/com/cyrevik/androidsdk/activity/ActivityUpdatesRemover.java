package com.cyrevik.androidsdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Connects a client only to remove activity updates for a given PendingIntent, then cancels that
 * intent and drops the client.
 */
public class ActivityUpdatesRemover implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // Object that handles activity recognition
    private GoogleApiClient client;
    // The activity that invokes activity updates
    private Context context;
    // The Intent that Location Services includes in updates
    private PendingIntent pendingIntent;

    /**
     * Creates a remover bound to the given context.
     * @param context the context used to build the client
     */
    public ActivityUpdatesRemover(Context context){
        this.context = context;
        client = null;
    }

    /**
     * Connect the client.
     */
    private void connect(){
        // Connecting is asynchronous; the removal runs in onConnected, not here.
        getClient().connect();
    }

    /**
     * Disconnect the client, then set the client to null.
     */
    private void disconnect(){
        getClient().disconnect();
        // Clearing the client makes the next getClient call build a fresh one instead of reusing a
        // disconnected client.
        setClient(null);
    }

    /**
     * Remove Activity Recognition updates for the stored PendingIntent, then disconnect.
     */
    private void performRemoval(){
        // Runs only after removeUpdates has set pendingIntent; a null pendingIntent here would
        // fail at cancel.
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, pendingIntent);
        pendingIntent.cancel();
        disconnect();
    }

	/**
	 * Get the current activity recognition client, or create a new one if necessary.
	 *
	 * @return A GoogleApiClient object
	 */
    public GoogleApiClient getClient() {
        // The client is built lazily and cached; it is reset to null on disconnect or suspension.
        if (client == null)
            client = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                    .build();
        return client;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended client is dropped so the next connect builds a new one.
        client = null;
    }

    /**
     * Remove activity recognition updates once the client has connected.
     * @param intent the intent used to identify updates to remove
     */
    public void removeUpdates(PendingIntent intent) {
        // The intent must be stored before connecting, because onConnected reads it to perform the
        // removal.
        pendingIntent = intent;
        connect();
    }

    public void setClient(GoogleApiClient client) {
        this.client = client;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        performRemoval();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects. If the error
         * has a resolution, try sending an Intent to start a Google Play
         * services activity that can resolve error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // The cast requires the context to be an Activity; any other context throws
                // ClassCastException here.
                connectionResult.startResolutionForResult((Activity)context, 9000);
                /*
                * Thrown if Google Play services canceled the original
                * PendingIntent
                */
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            /*
            * If no resolution is available, display an error dialog to the
            * user with the error number.
            */
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), (Activity)context, 9000);
            // getErrorDialog can return null, so the dialog is shown only when one exists.
            if (dialog != null) {
                dialog.show();
            }
        }
    }
}
