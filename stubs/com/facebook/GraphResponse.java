// Stand-in for the Facebook SDK's GraphResponse: a JSON body or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        // Shows the error code, where the SDK shows the HTTP status.
        return "{Response: responseCode: " + (error == null ? 200 : error.getErrorCode()) + ", graphObject: " + json + ", error: " + error + "}";
    }
}
