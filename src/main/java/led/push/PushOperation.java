/*
 * Runs one push-notification command per execution, chosen by the "Operation" attribute and
 * matched case-insensitively. The factory builds and initialises a PushOperationInstance. Its
 * execute method reads only the attributes the chosen command needs, through resolvers that cache
 * the raw attribute and evaluate it against the runtime's current scope converter. "Register"
 * calls MainActivity.registerPush, "status" returns MainActivity.debugFlag wrapped as a node, and
 * the other known commands log and return a null node. Any exception raised while handling a
 * command is caught and logged, so execute returns normally.
 */
package led.push;

import java.util.ArrayList;
import java.util.List;

import app.android.MainActivity;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;

/**
 * A {@link PushOperation} defines push notification operations.
 */
public class PushOperation extends TypeFactory {
	public static final String TAG = "PushOperation";

	@Override
	public Context2 instantiate(DataNode params, Context2 context) {

		PushOperationInstance inst = new PushOperationInstance(this, params, context);
		inst.init();

		return inst;
	}

	public static class PushOperationInstance extends Action implements Producer {

		public PushOperationInstance(TypeFactory factory, DataNode params, Context2 context) {
			super(factory, params, context);
		}

		// Parameter Operation
		private Object operationParam;

		public DataNode resolveOperation(ValueConverter converter) {
			// The raw attribute is looked up on first use only and then cached. resolveSource runs
			// on every call, so the value follows whichever converter is passed in.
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
			// getCurrentScope() is called twice, once for resolving and once for reading; both calls must
			// return the same frame for the converter to match.
			return readString(resolveOperation(getRuntime().getCurrentScope().getConverter()),
					getRuntime().getCurrentScope().getConverter(), "Operation");
		}

		// Parameter Channel
		private Object channelParam;

		public DataNode resolveChannel(ValueConverter converter) {
			if (channelParam == null) {
				channelParam = getAttrObject("Channel");
			}

			return resolveSource(channelParam, converter);
		}

		/**
		 * Return current "Channel".
		 * 
		 * @return the value.
		 */
		public String getChannel() {
			return readString(resolveChannel(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Channel");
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

		// Parameter ClientKey
		private Object clientKeyParam;

		public DataNode resolveClientKey(ValueConverter converter) {
			if (clientKeyParam == null) {
				clientKeyParam = getAttrObject("ClientKey");
			}

			return resolveSource(clientKeyParam, converter);
		}

		/**
		 * Return current "ClientKey".
		 * 
		 * @return the value.
		 */
		public String getClientKey() {
			return readString(resolveClientKey(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "ClientKey");
		}

		// No bindings are exposed by this operation.
		@Override
		public ActionResult select(String name) {
			return Binding.empty();
		}

		// Child Objects

		@Override
		public List<Object> children() {
			ArrayList<Object> list = new ArrayList<Object>(); // no children
			return list;
		}

		@Override
		public DataNode execute() {
			// Starts as the empty string so the catch block can still build a log tag when
			// getOperation itself throws; the tag is then just "PushOperation.".
			String operation = "";
			led.logging.Logger2 log = led.logging.AppLogger.getInstance();

			try {
				// Get parameters
				operation = getOperation();
				// The comparison ignores case, so "init", "INIT" and "Init" all reach the same
				// branch.
				if (operation.equalsIgnoreCase("SubscribeToChannel")) {

					// Reading the channel evaluates its attribute, so a failing expression is
					// caught and logged below.
					getChannel();

					log.info(TAG, "SubscribeToChannel");

					return DataNode.nullNode();
				} else if (operation.equalsIgnoreCase("Init")) {

					getAppId();
					getClientKey();
					log.info(TAG, "Init");

					return DataNode.nullNode();

				} else if (operation.equalsIgnoreCase("SetDeviceToken")) {

					// SetDeviceToken and Register have no return of their own and fall through to
					// the null node at the end of the method.
					log.info(TAG, "SetDeviceToken");

				} else if (operation.equalsIgnoreCase("Register")) {

					MainActivity.registerPush();

					AppLogger.getInstance().debug(TAG, "aaa RegisterPush : ");

					log.info(TAG, "Register");
				} else if (operation.equalsIgnoreCase("status")) {
					log.info(TAG, "status");

					// This is the only branch that returns a value other than a null node.
					return DataNode.wrap(MainActivity.debugFlag);
				} else {
					// Not yet supported.
					getRuntime().getCurrentScope().fail(String.format("Unknown push operation: %s", operation));
				}

			} catch (Exception e) {

				// Logs only when the logger is enabled. The tag becomes
				// "PushOperation.<operation>", for example "PushOperation.Init" when the Init
				// branch throws, and the message is the exception's message.
				if (log.isEnabled()) {
					operation = "PushOperation" + "." + operation;
					log.error(operation, e.getMessage());
				}
			}

			// Reached after SetDeviceToken or Register, after fail has run for an unknown
			// operation, and after any caught exception.
			return DataNode.nullNode();
		}

	}
}
