// Stand-in for the Facebook SDK's GraphRequest: the Graph API can't be reached here, so every request completes with a transient error.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        complete();
    }

    public static List<GraphResponse> executeBatchAndWait(Collection<GraphRequest> requests) {
        List<GraphResponse> responses = new ArrayList<GraphResponse>();
        for (GraphRequest r : requests)
            responses.add(r.complete());
        return responses;
    }

    private GraphResponse complete() {
        GraphResponse response = new GraphResponse(null, new FacebookRequestError(-1,
                "Graph API not reachable: " + graphPath, FacebookRequestError.Category.TRANSIENT));
        if (callback != null)
            callback.onCompleted(response);
        return response;
    }
}
