/*
 * Bridges the Facebook Android SDK to the ledata runtime. Login, logout, permission checks, feed
 * posts and Graph queries report back by calling Producer listeners found as named children, such
 * as OnDidLogin, OnDidNotLogin, OnPublishCompleted and OnRequestDidLoad. Each instantiated manager
 * is passed to GuiGlobals.setFacebook, and FacebookOperation calls into one that it looks up by
 * name. Every listener dispatch wraps produce between getRuntime().beginCall and an endCall in a
 * finally block, so the opened call context is closed even when the listener throws. Login state
 * is read from the SDK's current AccessToken instead of being stored here.
 */
package led.social;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.android.GuiGlobals;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import led.logging.AppLogger;
import led.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode params, Context2 context) {
		FacebookManagerInstance inst = new FacebookManagerInstance(this, params, context);
		inst.init();
		// Registration happens after init, so the instance handed to GuiGlobals is already
		// initialised.
		GuiGlobals.setFacebook((FacebookManagerInstance) inst);

		return inst;
	}

	public static class FacebookManagerInstance extends Instance {

		/**
		 * These fields cache the Producer children found by the getOn... methods. Each stays null
		 * until a lookup finds a child of that name.
		 */
		private Producer onDidLoginListener;
		private Producer onDidLogoutListener;
		private Producer onDidNotLoginListener;
		private Producer onPermissionRequestFinishedListener;
		private Producer onRequestDidLoadListener;
		private Producer onPublishCompletedListener;

		public FacebookManagerInstance(TypeFactory factory, DataNode params, Context2 context) {
			super(factory, params, context);
		}

		/**
		 * Reports a login result to OnDidLogin. The call context holds the current token string,
		 * or a wrapped null, together with the isLoggedIn flag. Login success passes true and the
		 * error callback passes false.
		 */
		private void dispatchLogin(boolean isLoggedIn) {

			// A new CallbackManager with login callbacks is registered with LoginManager on every
			// dispatch, before the listener runs.
			createCallbackManager();
			// Without a current access token the frame value wraps null.
			final AccessToken token = AccessToken.getCurrentAccessToken();
			final DataNode login = DataNode.wrap(token != null ? token.getToken() : null);

			ExecutionContext context = getRuntime().beginCall(login, isLoggedIn);
			try {
				Producer output = getOnDidLogin();
				// Without an OnDidLogin child nothing is produced, but the call context is still
				// opened and closed.
				if (output != null) {
					output.produce();
				}
			} finally {
				getRuntime().endCall(context);
			}
		}

		public void logOut() {
			LoginManager.getInstance().logOut();

		}

		/**
		 * Registers a login callback on LoginManager and returns the new CallbackManager. Success
		 * dispatches a logged-in event, cancel is only logged, and error takes the same OnDidLogin
		 * path with false.
		 */
		public CallbackManager createCallbackManager() {

			CallbackManager callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {

							AppLogger.getInstance().debug(
									"FacebookManager", "FacebookManagerSignOn" + " MainActivity" + " registerCallback"
											+ " onSuccess " + loginResult);

							dispatchLogin(true);
						}

						@Override
						public void onCancel() {
							AppLogger
									.getInstance()
									.error("FacebookManager",
											" FacebookManagerSignOn" + " MainActivity" + " registerCallback"
													+ " onCancel ");
						}

						@Override
						public void onError(FacebookException exception) {
							AppLogger.getInstance().error("FacebookManager",
									"registerCallback" + " MainActivity" + " onError " + exception);

							// On error the login path is still taken with false.
							dispatchLogin(false);

						}
					});

			return callbackManager;
		}

		/**
		 * With refresh true, the login UI is never opened: an existing token fires OnDidLogin, and
		 * a missing token fires OnDidNotLogin with a context holding true. With refresh false, an
		 * existing token fires OnDidLogin at once. Otherwise the read-permission login starts on
		 * the GuiGlobals activity, and its outcome arrives through the callback registered with
		 * LoginManager.
		 */
		public void login(String appId, ArrayList<String> readPermissions, boolean refresh) {

			if (refresh) {

				AppLogger.getInstance().debug("FacebookManager", "aaaa: " + AccessToken.getCurrentAccessToken());

				if (AccessToken.getCurrentAccessToken() != null) {
					dispatchLogin(true);

				} else {

					final Producer output = getOnDidNotLogin();
					if (output != null) {

						DataNode node = DataNode.wrap(true);
						// This block is skipped when no OnDidNotLogin child exists, and in that
						// case no call context is opened.
						ExecutionContext context = getRuntime().beginCall(node, false);
						try {
							output.produce();

						} finally {
							getRuntime().endCall(context);
						}

					}
				}

			} else {
				if (AccessToken.getCurrentAccessToken() == null) {

					LoginManager.getInstance().logInWithReadPermissions(GuiGlobals.getActivity(),
							readPermissions);
				} else {

					dispatchLogin(true);

				}
			}
		}

		/**
		 * Starts a publish-permission login only when there is a token, its permission set is
		 * non-null and at least one requested permission is missing. With no token it does
		 * nothing.
		 */
		void requestPublishPermissions(List<String> permissions, String permission) {

			if (AccessToken.getCurrentAccessToken() != null
					&& AccessToken.getCurrentAccessToken().getPermissions() != null
					&& hasAllPermissions(permissions, AccessToken.getCurrentAccessToken()
							.getPermissions()) == false) {

				LoginManager.getInstance().logInWithPublishPermissions(GuiGlobals.getActivity(),
						permissions);

			}

		}

		/**
		 * Copies the named value into the bundle only when stringOf returns non-null, so absent
		 * keys are left out of the request.
		 */
		void putParam(String name, DataNode params, Bundle mfbParams) {

			String value = params.stringOf(name);
			if (value != null) {
				mfbParams.putString(name, value);
			}
		}

		/**
		 * Builds a POST to me/feed from the link, picture, name, caption and description values in
		 * params, using the current access token, and sends it asynchronously.
		 */
		void publishFeed(String graphPath, DataNode params, final String operationId,
				final String operation) {

			Logger2 logger = AppLogger.getInstance();

			if (logger.isEnabled()) {
				logger.debug("FacebookManager", params.describe());
			}
			Bundle mfbParams = new Bundle();

			putParam("link", params, mfbParams);
			putParam("picture", params, mfbParams);
			putParam("name", params, mfbParams);
			putParam("caption", params, mfbParams);
			putParam("description", params, mfbParams);

			GraphRequest.Callback callback = new GraphRequest.Callback() {

				@Override
				public void onCompleted(GraphResponse response) {

					FacebookRequestError error = response.getError();

					// The listener is dispatched before any logging, on both the success path and
					// the error path, so OnPublishCompleted hears about every completed request.
					dispatchPublishCompleted(operation, operationId, response.toString(), error);

					if (error != null) {
						AppLogger.getInstance().error("FacebookManager", error.getErrorMessage());

					} else {

						JSONObject jsonObj = response.getJSONObject();

						try {
							// A successful response is expected to carry the new post's "id". A
							// missing id raises JSONException, which is logged and not propagated.
							String postId = jsonObj.getString("id");
							AppLogger.getInstance().info("FacebookManager", "facebook post id: " + postId);
						} catch (JSONException e) {
							AppLogger.getInstance().logError("FacebookManager", "FacebookRequestError", e);
						}

					}

				}
			};

			GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
					"me/feed", mfbParams, HttpMethod.POST, callback);

			// executeAsync returns at once, and the callback runs later when the response arrives.
			graphRequest.executeAsync();

		}

		/**
		 * Returns false when there is no current token or the token has no permission set.
		 * Otherwise it returns true only if every name in permissions was granted.
		 */
		boolean hasPermissions(List<String> permissions, String permission) {

			boolean result = false;
			if (AccessToken.getCurrentAccessToken() != null
					&& AccessToken.getCurrentAccessToken().getPermissions() != null) {

				Logger2 logger = AppLogger.getInstance();
				if (logger.isEnabled()) {
					logger.debug("FacebookManager", "Verifying permissions of the current access token");

				}

				result = hasAllPermissions(permissions, AccessToken.getCurrentAccessToken()
						.getPermissions());

			}

			return result;

		}

		/**
		 * Because containsAll is used, order and duplicates don't matter and an empty required
		 * list yields true. For example, required [email, public_profile] against granted
		 * {public_profile} yields false.
		 */
		boolean hasAllPermissions(List<String> required, Set<String> granted) {
			return granted.containsAll(required);
		}

		/**
		 * Builds the "Response" node for OnPublishCompleted. OperationId and Operation are always
		 * set. On error it adds Result (the raw response text), Error, ErrorDomain (the error
		 * category) and ErrorCode. On success Result is null and Error is the empty string.
		 */
		void dispatchPublishCompleted(String operation, String operationId, String response,
				FacebookRequestError error) {

			Map<String, String> params = new HashMap<String, String>();
			params.put("OperationId", operationId);

			if (error != null) {

				Logger2 logger = AppLogger.getInstance();
				if (logger.isEnabled()) {
					logger.info(
							"FacebookManager",
							"FacebookManager.publishCompletedForOperationId"
									+ String.format(
											"error in publishCompletedForOperationId: %s",
											error.getErrorMessage()));
				}

				params.put("Result", response);
				params.put("Error", error.toString());
				params.put("ErrorDomain", String.valueOf(error.getCategory()));
				params.put("ErrorCode", String.valueOf(error.getErrorCode()));

			} else {

				params.put("Result", null);
				params.put("Error", "");

			}
			params.put("Operation", operation);

			DataNode parent = DataNode.wrap(params, "Response", true);

			// The call context is opened before the listener is looked up, so the early return
			// still passes through finally and closes it.
			ExecutionContext context = getRuntime().beginCall(parent, false);
			try {
				Producer output = getOnPublishCompleted();

				if (output == null) {
					return;
				}

				output.produce();
			} finally {
				getRuntime().endCall(context);
			}

		}

		/**
		 * Finds the OnDidLogin child on first call and caches it. A null result is not cached, so
		 * later calls look again. The other listener getters work the same way.
		 */
		public Producer getOnDidLogin() {

			if (onDidLoginListener == null)
				onDidLoginListener = (Producer) getChildObject("OnDidLogin");
			return onDidLoginListener;
		}

		/**
		 * @return the onDidLogout event listener
		 */
		public Producer getOnDidLogout() {

			if (onDidLogoutListener == null)
				onDidLogoutListener = (Producer) getChildObject("OnDidLogout");
			return onDidLogoutListener;

		}

		/**
		 * @return the onDidNotLogin event listener
		 */
		public Producer getOnDidNotLogin() {

			if (onDidNotLoginListener == null)
				onDidNotLoginListener = (Producer) getChildObject("OnDidNotLogin");
			return onDidNotLoginListener;

		}

		/**
		 * @return the onPermissionRequestFinished event listener
		 */
		public Producer getOnPermissionRequestFinished() {

			if (onPermissionRequestFinishedListener == null)
				onPermissionRequestFinishedListener = (Producer) getChildObject("OnPermissionRequestFinished");
			return onPermissionRequestFinishedListener;

		}

		/**
		 * @return the onRequestDidLoad event listener
		 */
		public Producer getOnRequestDidLoad() {

			if (onRequestDidLoadListener == null)
				onRequestDidLoadListener = (Producer) getChildObject("OnRequestDidLoad");
			return onRequestDidLoadListener;

		}

		/**
		 * @return the onPublishCompletedListener event listener
		 */
		public Producer getOnPublishCompleted() {

			if (onPublishCompletedListener == null)
				onPublishCompletedListener = (Producer) getChildObject("OnPublishCompleted");

			return onPublishCompletedListener;
		}

		@Override
		public List<Object> children() {

			// Collects only the listeners that exist, always in this order: login, logout,
			// not-login, permission-finished, request-loaded, publish-completed.
			ArrayList<Object> list = new ArrayList<Object>();

			if (getOnDidLogin() != null) {

				list.add(getOnDidLogin());
			}

			if (getOnDidLogout() != null) {

				list.add(getOnDidLogout());
			}

			if (getOnDidNotLogin() != null) {

				list.add(getOnDidNotLogin());
			}

			if (getOnPermissionRequestFinished() != null) {

				list.add(getOnPermissionRequestFinished());
			}

			if (getOnRequestDidLoad() != null) {

				list.add(getOnRequestDidLoad());
			}

			if (getOnPublishCompleted() != null) {

				list.add(getOnPublishCompleted());
			}

			return list;
		}

		/**
		 * Maps an event attribute name to a binding of its listener.
		 */
		@Override
		public ActionResult select(String name) {

			// Each event name maps to a binding of its getter's result, which is null when no such
			// child exists. Any other name gets Binding.empty().
			if ("OnDidLogin".equals(name)) {
				return new Binding(getOnDidLogin(), false);

			} else if ("OnDidLogout".equals(name)) {

				return new Binding(getOnDidLogout(), false);

			} else if ("OnDidNotLogin".equals(name)) {

				return new Binding(getOnDidNotLogin(), false);
			}
			if ("OnPermissionRequestFinished".equals(name)) {

				return new Binding(getOnPermissionRequestFinished(), false);
			}

			if ("OnRequestDidLoad".equals(name)) {

				return new Binding(getOnRequestDidLoad(), false);
			}
			if ("OnPublishCompleted".equals(name)) {

				return new Binding(getOnPublishCompleted(), false);
			}

			return Binding.empty();

		}

		/**
		 * Sends one Graph request for queryPath with the current token and blocks in
		 * executeBatchAndWait until the batch finishes. The callback dispatches OnRequestDidLoad,
		 * then logs the response's "id" when a JSON body is present.
		 */
		public void sendGraphRequest(final String queryPath, final String operationId) {

			List<GraphRequest> meRequests = new ArrayList<GraphRequest>();

			GraphRequest meRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
					queryPath, null, null, new GraphRequest.Callback() {

						@Override
						public void onCompleted(GraphResponse response) {

							FacebookRequestError error = response.getError();

							if (error != null) {
								AppLogger.getInstance().error("FacebookManager", error.getErrorMessage());
							}

							// getJSONObject() may be null on error; dispatchRequestCompleted
							// then passes a null Result when a listener exists.
							dispatchRequestCompleted(operationId, response.getJSONObject(), error);

							JSONObject jsonObj = response.getJSONObject();

							if (jsonObj != null) {
								try {
									String postId = jsonObj.getString("id");
									AppLogger.getInstance().info("FacebookManager", "facebook post id: " + postId);
								} catch (JSONException e) {
									AppLogger.getInstance().logError("FacebookManager", "FacebookRequestError", e);
								}
							}

						}
					});
			meRequests.add(meRequest);

			GraphRequest.executeBatchAndWait(meRequests);

		}

		/**
		 * Error details are only logged here, not passed on. The "Response" node given to
		 * OnRequestDidLoad holds just OperationId and Result, where Result is the JSON body
		 * reparsed into a DataNode through its string form.
		 */
		void dispatchRequestCompleted(String operationId, JSONObject response,
				FacebookRequestError error) {

			Logger2 logger = null;
			if (error != null) {
				logger = AppLogger.getInstance();
				if (logger.isEnabled()) {
					logger.warn(
							"FacebookManager",
							String.format("error in requestCompletedForOperationId: %s",
									error.getErrorMessage()));
				}
			}

			Producer onRequestDidLoad = getOnRequestDidLoad();
			// When no OnRequestDidLoad child exists, nothing is built or dispatched and no call
			// context is opened.
			if (onRequestDidLoad != null) {

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("OperationId", operationId);
				params.put("Result", response != null
						? DataNode.NodeFactory.fromJsonString(response.toString()) : null);

				DataNode facebookResponse = DataNode.wrap(params, "Response", true);

				ExecutionContext context = getRuntime().beginCall(facebookResponse, false);
				try {

					onRequestDidLoad.produce();

				} finally {
					getRuntime().endCall(context);
				}

			}

		}

		/**
		 * 
		 * @param url
		 * @return always true; every URL is reported as handled.
		 */
		boolean canHandleUrl(URL url) {
			return true;
		}

	}

}
