package com.cyrevik.androidsdk.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Connects a client, requests activity updates every 180000 ms (3 minutes) to
 * ActivityRecognitionIntentService, then disconnects.
 */
public class ActivityUpdatesRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    // Object that handles activity recognition
    private GoogleApiClient client;
    // The Intent that Location Services includes in updates
    private PendingIntent pendingIntent;

    /**
     * Creates a requester bound to the given context.
     * @param context the context used to build the client and the PendingIntent
     */
    public ActivityUpdatesRequester(Context context){
        this.context = context;
        this.pendingIntent = null;
        client = null;
    }

    /**
     * Request Activity Recognition updates using an existing PendingIntent.
     */
    private void requestUpdates(){
        // Disconnecting right after the request is fine because the updates are bound to the
        // PendingIntent, not to the client connection.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client, 180000L, createPendingIntent());
        disconnect();
    }
	/**
     * Connect the client.
     */
    private void connect(){
        getClient().connect();
    }
    /**
	 * Get the current activity recognition client, or create a new one if necessary.
	 * @return A GoogleApiClient object
	 */
    private GoogleApiClient getClient() {
        if (client == null)
            client = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        return client;
    }

    /**
     * Disconnect the client.
     */
    private void disconnect(){
    	getClient().disconnect();
    }

    /**
     * Reuses the cached intent so repeated requests target the same PendingIntent;
     * FLAG_UPDATE_CURRENT also keeps the system-side intent single.
     */
    private PendingIntent createPendingIntent() {
    	// Try to reuse the old pending intent if possible
    	if (getPendingIntent() != null)
    		return pendingIntent;
    	// Create an Intent pointing to the IntentService
    	Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
    	// Return a PendingIntent to start the IntentService
    	PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	// Save and return the newly created PendingIntent
		setPendingIntent(pendingIntent);
		return pendingIntent;
	}

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended client is dropped so the next start builds a new one.
        client = null;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
	public void onConnected(Bundle connectionHint) {
		requestUpdates();
	}
	
	/**
	 * Starts the asynchronous connect; updates are requested once onConnected fires.
	 */
	public void start() {
		connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects. If the error
         * has a resolution, try sending an Intent to start a Google Play
         * services activity that can resolve error.
         */
		if (connectionResult.hasResolution()) {
            // The cast requires the context to be an Activity; unlike the remover, no error dialog
            // is shown when there is no resolution.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult((Activity)context, 9000);
            } catch (IntentSender.SendIntentException e) {
            }
        }
	}
}
