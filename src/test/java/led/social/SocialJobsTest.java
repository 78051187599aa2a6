/*
 * Drives Facebook sign-on, a Graph query, a Graph publish and a share, each as a named action of
 * the app document. Graph calls go to a MockWebServer whose URL is set in facebook.graph.url
 * before the app starts, and its responses are queued in the order the query and publish requests
 * are made. Sign-on is answered through the login activity result, first cancelled and then with
 * an access token; the later Graph requests carry that token.
 */
package led.social;

import static led.mobile.JobApp.note;
import static led.mobile.JobApp.noted;
import static led.mobile.JobApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.android.MainActivity;
import led.mobile.JobApp;

/** Facebook sign-in, Graph query and publish, and sharing, each run from a document in the started app. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /**
     * Each Facebook action uses manager "fb" and AppId app1; attrs and children are inserted as
     * raw markup.
     */
    static String facebook(String name, String attrs, String children) {
        return "<ScopeItem ScopeName=\"" + name + "\" t=\"social.FacebookOperation\" FacebookManagerName=\"fb\" AppId=\"app1\" "
                + attrs + ">" + children + "</ScopeItem>";
    }

    @Test
    public void facebookSignsOnQueriesAndPublishes() throws Exception {
        MockWebServer graph = new MockWebServer();
        // Responses are served in queue order: the first answers the "me" query, the second the
        // publish.
        graph.enqueue(new MockResponse().setBody("{\"id\":\"42\",\"name\":\"Ann\"}"));
        graph.enqueue(new MockResponse().setBody("{\"id\":\"42_7\"}"));
        graph.start();
        System.setProperty("facebook.graph.url", graph.url("/").toString());
        // OnDidLogin notes its whole input, OnRequestDidLoad the name in the query Result, and
        // OnPublishCompleted the OperationId.
        MainActivity activity = JobApp.start("<ScopeItem ScopeName=\"fb\" t=\"social.FacebookManager\">" + note("OnDidLogin", "token", null)
                + note("OnRequestDidLoad", "name", "Result/name") + note("OnPublishCompleted", "published", "OperationId") + "</ScopeItem>"
                + facebook("signOn", "Operation=\"SignOn\"", "<Permissions t=\"crux.AsString\" Value=\"public_profile\"/>")
                + facebook("query", "Operation=\"Query\" Query=\"me\" OperationId=\"q1\"", "")
                + facebook("publish", "Operation=\"PublishToGraph\" OperationId=\"p1\" GraphPath=\"me/feed\"",
                        "<Params t=\"crux.AsData\"><Data><link>https://shop.example/</link><name>Offer</name></Data></Params>"));

        run("signOn");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The Permissions value reaches the login activity as the "permissions" string list extra.
        assertEquals("[public_profile]", login.intent.getStringArrayListExtra("permissions").toString());
        // A cancelled login must note no token and leave no current access token.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNull(noted("token"));
        assertNull(AccessToken.getCurrentAccessToken());

        run("signOn");
        login = shadowOf(activity).getNextStartedActivityForResult();
        // The OK result carries the token and the granted permissions that the login result is
        // read from.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok1")
                .putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList("public_profile"))));
        assertEquals("tok1", noted("token"));

        assertNull(run("query"));
        // The query is sent as a GET of /me with the token as the access_token parameter.
        assertEquals("/me?access_token=tok1", graph.takeRequest().getPath());
        assertEquals("Ann", noted("name"));

        assertNull(run("publish"));
        RecordedRequest post = graph.takeRequest();
        assertEquals("POST /me/feed", post.getMethod() + " " + post.getPath());
        // Each Params Data element becomes a URL-encoded form field in document order, with
        // access_token appended last.
        assertEquals("link=https%3A%2F%2Fshop.example%2F&name=Offer&access_token=tok1", post.getBody().readUtf8());
        // The publish callback arrives asynchronously, so the loop polls up to 100 times at 20 ms,
        // idling the main looper each time.
        for (int i = 0; i < 100 && noted("published") == null; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("p1", noted("published"));
        graph.shutdown();
    }

    @Test
    public void shareStartsTheChooserWithTheText() {
        MainActivity activity = JobApp.start("<ScopeItem ScopeName=\"share\" t=\"social.ShareOperation\" Operation=\"Share\" "
                + "Title=\"Tell a friend\" Content=\"Lunch at 12\"/>");
        // The share action must not fail the scope, and it starts the chooser directly rather than
        // for a result.
        assertNull(run("share"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Tell a friend", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The wrapped intent carries Content as plain text, while Title becomes the chooser's
        // title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Lunch at 12", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
