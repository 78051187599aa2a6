/*
 * Performs one Facebook action per execution on a FacebookManagerInstance, which it looks up with
 * getChild2 by the "FacebookManagerName" attribute. The case-insensitive "Operation" attribute
 * chooses the action. The factory parses a small defaults document once and attaches it to each
 * instance's params before building it. Scalar attributes are read through cached resolvers
 * evaluated against the current scope converter, while "Permissions" and "Params" are Evaluator
 * sources evaluated on demand. Results come back either as a returned node (HandleOpenUrl,
 * VerifyPermissions) or later through the manager's listener dispatches.
 */
package led.social;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.Evaluator;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.parser.ParseException2;
import led.social.FacebookManager.FacebookManagerInstance;

/**
 * 
 * A {@link FacebookOperation} actor allows you to:
 * 
 * <ul>
 * <li>Sign in users to Facebook</li>
 * <li>Call a Facebook Graph API</li>
 * <li>Handle requests from a Facebook application UI</li>
 * </ul>
 * 
 */
public class FacebookOperation extends TypeFactory {

	/**
	 * Parsed once per factory. A parse failure is only reported and not thrown, so construction
	 * still succeeds and this field stays null.
	 */
	private DataNode defaultParams;

	public FacebookOperation() {

		String s = "<Defaults " + "OperationId=\"\"" + " Silent=\"N\"" + "><Params t=\"types.EmptyData\"/>"
				+ "</Defaults>";

		try {
			defaultParams = DataNode.NodeFactory.fromXmlString(s);

		} catch (ParseException2 e) {
			ErrorReporter.getReporter().logException(e);
		}

	}

	@Override
	public Context2 instantiate(DataNode params, Context2 context) {

		// The defaults are attached with withChild before the instance is built, so every instance
		// receives them in its params.
		params = params.withChild(defaultParams);

		FacebookOperationInstance inst = new FacebookOperationInstance(this, params, context);
		inst.init();

		return inst;
	}

	public static class FacebookOperationInstance extends Action implements Producer {

		public FacebookOperationInstance(TypeFactory factory, DataNode params, Context2 context) {
			super(factory, params, context);
		}

		private Object facebookManagerNameParam;

		public DataNode resolveFacebookManagerName(ValueConverter converter) {
			// As with every resolver here, the raw attribute is looked up once and cached, while
			// resolveSource runs on each read with the converter passed in.
			if (facebookManagerNameParam == null) {
				facebookManagerNameParam = getAttrObject("FacebookManagerName");
			}

			return resolveSource(facebookManagerNameParam, converter);
		}

		/**
		 * Return current "FacebookManagerName".
		 * 
		 * @return the value.
		 */
		public String getFacebookManagerName() {
			return readString(resolveFacebookManagerName(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "FacebookManagerName");
		}

		private Object operationParam;

		public DataNode resolveOperation(ValueConverter converter) {
			if (operationParam == null) {
				operationParam = getAttrObject("Operation");
			}

			return resolveSource(operationParam, converter);
		}

		/**
		 * Return current "Operation".
		 * 
		 * @return the value.
		 */
		public String getOperation() {
			return readString(resolveOperation(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "Operation");
		}

		private Object operationIdParam;

		public DataNode resolveOperationId(ValueConverter converter) {
			if (operationIdParam == null) {
				operationIdParam = getAttrObject("OperationId");
			}

			return resolveSource(operationIdParam, converter);
		}

		/**
		 * Return current "OperationId".
		 * 
		 * @return the value.
		 */
		public String getOperationId() {
			return readString(resolveOperationId(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "OperationId");
		}

		// Parameter AppId
		private Object appIdParam;

		public DataNode resolveAppId(ValueConverter converter) {
			if (appIdParam == null) {
				appIdParam = getAttrObject("AppId");
			}

			return resolveSource(appIdParam, converter);
		}

		/**
		 * Return current "AppId".
		 * 
		 * @return the value.
		 */
		public String getAppId() {
			return readString(resolveAppId(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "AppId");
		}

		private Object urlParam;

		public DataNode resolveUrl(ValueConverter converter) {
			if (urlParam == null) {
				urlParam = getAttrObject("Url");
			}

			return resolveSource(urlParam, converter);
		}

		/**
		 * Return current "Url".
		 * 
		 * @return the value.
		 */
		public String getUrl() {
			return readString(resolveUrl(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Url");
		}

		private Object silentParam;

		public DataNode resolveSilent(ValueConverter converter) {
			if (silentParam == null) {
				silentParam = getAttrObject("Silent");
			}

			return resolveSource(silentParam, converter);
		}

		/**
		 * Return current "Silent".
		 * 
		 * @return the value.
		 */
		public boolean isSilent() {
			// Read as a boolean. SignOn passes it to login as the refresh flag, so a true value
			// checks the existing token without opening any login UI.
			return readBoolean(resolveSilent(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Silent");
		}

		private Object graphPathParam;

		public DataNode resolveGraphPath(ValueConverter converter) {
			if (graphPathParam == null) {
				graphPathParam = getAttrObject("GraphPath");
			}

			return resolveSource(graphPathParam, converter);
		}

		/**
		 * Return current "GraphPath".
		 * 
		 * @return the value.
		 */
		public String getGraphPath() {
			return readString(resolveGraphPath(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "GraphPath");
		}

		private Object queryParam;

		public DataNode resolveQuery(ValueConverter converter) {
			if (queryParam == null) {
				queryParam = getAttrObject("Query");
			}

			return resolveSource(queryParam, converter);
		}

		/**
		 * Return current "Query".
		 * 
		 * @return the value.
		 */
		public String getQuery() {
			return readString(resolveQuery(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Query");
		}

		private Evaluator permissionsCache;

		/**
		 * The "Permissions" source is cached once found. A null result is not cached, so it is
		 * looked up again on the next call.
		 */
		public Evaluator getPermissions() {
			if (permissionsCache == null)
				permissionsCache = getSource("Permissions");
			return permissionsCache;
		}

		/**
		 * A list node gives each child's string in order; any other node gives a single element.
		 * For example, a list of "email" and "public_profile" becomes [email, public_profile],
		 * while a plain "email" becomes [email].
		 */
		ArrayList<String> toStringList(DataNode node) {

			ArrayList<String> list = new ArrayList<String>();

			if (node instanceof DataNode.ListNode) {

				DataNode.ListNode listNode = (DataNode.ListNode) node;

				List<DataNode> childs = listNode.childList();

				for (DataNode childNode : childs) {

					list.add(childNode.string());

				}

			} else {

				list.add(node.string());
			}

			return list;
		}

		/**
		 * Throws when there is no Permissions source, so SignOn, EnsurePermissions and
		 * VerifyPermissions fail without one. Otherwise the source is evaluated again on every
		 * call.
		 */
		public DataNode getPermissionsValue() {
			Evaluator value = getPermissions();
			if (value == null) {
				throw new RuntimeException("Failed to generate \"Permissions\" since it is null");
			} else {
				return value.evaluate();
			}
		}

		/**
		 * Holds the result of the most recent VerifyPermissions run, which is also that run's
		 * returned value.
		 */
		private boolean verifiedPermissions;

		private Evaluator paramsCache;

		public Evaluator getParams() {
			if (paramsCache == null)
				paramsCache = getSource("Params");
			return paramsCache;
		}

		/**
		 * Follows the same contract as getPermissionsValue, for the "Params" source that
		 * PublishToGraph requires.
		 */
		public DataNode getParamsValue() {
			Evaluator value = getParams();
			if (value == null) {
				throw new RuntimeException("Failed to generate \"Params\" since it is null");
			} else {
				return value.evaluate();
			}
		}

		// Maps the "Permissions" and "Params" attributes to bindings of their sources.
		@Override
		public ActionResult select(String name) {
			if ("Permissions".equals(name)) {
				return new Binding(getPermissions(), false);
			}
			if ("Params".equals(name)) {
				return new Binding(getParams(), false);
			}
			return Binding.empty();
		}

		// Child Objects

		@Override
		public List<Object> children() {
			// Lists only the sources that exist, with Permissions first.
			ArrayList<Object> list = new ArrayList<Object>();

			if (getPermissions() != null) {
				list.add(getPermissions());
			}

			if (getParams() != null) {
				list.add(getParams());
			}

			return list;
		}

		@Override
		public DataNode execute() {

			String facebookManagerName = getFacebookManagerName();
			FacebookManagerInstance facebookManagerInstance = (FacebookManagerInstance) getChild2(facebookManagerName);

			Logger2 log = AppLogger.getInstance();

			// A child of the wrong type only produces a warning when logging is enabled.
			if (!(facebookManagerInstance instanceof FacebookManagerInstance)) {
				if (log.isEnabled()) {
					log.warn("", String.format("%s not a FacebookManagerInstance",
							facebookManagerName));
				}
			}

			String operation = getOperation();
			// OperationId is read for every operation. Query, EnsurePermissions, VerifyPermissions
			// and PublishToGraph forward it to the manager.
			String operationId = getOperationId();

			if (operation.equalsIgnoreCase("SignOn")) {

				facebookManagerInstance.login(getAppId(),
						toStringList(getPermissionsValue()), isSilent());

			} else if (operation.equalsIgnoreCase("SignOut")) {

				facebookManagerInstance.logOut();

			} else if (operation.equalsIgnoreCase("HandleOpenUrl")) {

				String urlString = getUrl();
				try {
					// canHandleUrl reports true, so a well-formed URL returns a wrapped true. A
					// malformed one is logged, and execution falls through to the null node at the
					// end.
					return DataNode.wrap(facebookManagerInstance.canHandleUrl(new URL(urlString)));
				} catch (MalformedURLException e) {

					log.exception("FacebookOperation.doAct:", e);

				}

			} else if (operation.equalsIgnoreCase("Query")) {

				// sendGraphRequest blocks until its batch completes, so this action returns only
				// after the request has finished.
				facebookManagerInstance.sendGraphRequest(getQuery(), operationId);

			} else if (operation.equalsIgnoreCase("EnsurePermissions")) {

				facebookManagerInstance.requestPublishPermissions(
						toStringList(getPermissionsValue()), operationId);

			} else if (operation.equalsIgnoreCase("VerifyPermissions")) {

				// The flag from hasPermissions is stored in verifiedPermissions and returned
				// wrapped as this action's result.
				verifiedPermissions = facebookManagerInstance.hasPermissions(
						toStringList(getPermissionsValue()), operationId);

				return DataNode.wrap(verifiedPermissions);

			} else if (operation.equalsIgnoreCase("PublishToGraph")) {

				// Posting is asynchronous. Completion reaches OnPublishCompleted, with the
				// operation and operationId echoed in its Response node.
				facebookManagerInstance.publishFeed(getGraphPath(), getParamsValue(), operationId,
						operation);

			} else if (operation.equalsIgnoreCase("HandleDidBecomeActive")) {

				// This operation is accepted but does nothing except return a null node.
				return DataNode.NullNode.nullNode();

			} else {
				// Not yet supported.
				getRuntime().getCurrentScope().fail(String.format("Unknown facebook operation: %s", operation));
			}

			// Returned after the fire-and-forget operations, after a malformed URL, and after fail
			// has been called for an unknown operation.
			return DataNode.NullNode.nullNode();
		}

	}
}
