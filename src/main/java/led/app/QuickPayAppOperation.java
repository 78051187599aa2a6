/*
 * Registers a QuickPay action type: instantiate builds an OperationHandler, calls init on it and
 * returns it. The handler reads its Operation and ScreenName attributes, caching the attribute
 * objects but resolving them again through the current scope's converter on each call. execute
 * picks the operation by name, ignoring case. GenericCallback broadcasts the current scope's
 * parameter as a string, DismissAndDisplayScreen finishes the current activity with RESULT_OK and
 * an intent named after the screen, and any other name fails the scope. Exceptions are logged, and
 * execute returns a null node.
 */
package led.app;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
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

public class QuickPayAppOperation extends TypeFactory
{
	@Override
	public Context2 instantiate (DataNode instanceNode, Context2 context)
	{
		Instance types = new OperationHandler(this, instanceNode, context);
		types.init();
		return (types);
	}
		
	public static class OperationHandler extends Action implements Producer
	{
		private Object	cachedOperation;

		public OperationHandler (TypeFactory typeFactory,
						DataNode props, Context2 ancestryContext)
		{
			super(typeFactory, props, ancestryContext);
		}

		public String getOperationName ()
		{
			return (readString(resolveOperation(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "Operation"));
		}

		/**
		 * Evaluate the Operation property value.
		 * 
		 */
		public DataNode resolveOperation (ValueConverter converter)
		{
			// Only the raw attribute object is cached; resolveSource still evaluates it on every
			// call, so the result can follow the current scope.
			Object op = this.cachedOperation;
			if (op == null)
			{
				op = cachedOperation =
					getAttrObject("Operation");
			}
			return (resolveSource(op, converter));
		}

		private Object	cachedScreenName;

		public String getScreenName ()
		{
			return (readString(resolveScreenName(getRuntime().getCurrentScope().getConverter()), getRuntime().getCurrentScope().getConverter(), "ScreenName"));
		}

		/**
		 * Evaluate the ScreenName property value.
		 * 
		 */

		public DataNode resolveScreenName (ValueConverter converter)
		{
			Object op = this.cachedScreenName;
			if (op == null)
			{
				op = cachedScreenName =
					getAttrObject("ScreenName");
			}
			return (resolveSource(op, converter));
		}
		
		
		/**
		 * This operation takes no arguments.
		 * 
		 */
		@Override
		public List<Object> children ()
		{
			return new ArrayList<Object>();
		}

		@Override
		public ActionResult select(String propName) {
			// No property can be selected on this action, so every name yields an empty binding.
			return Binding.empty();
		}

		/**
		 * Runs the configured QuickPay operation.
		 */
		@Override
		public DataNode execute() {
			try {
				String op = getOperationName();
				// A missing Operation makes op null, and the resulting exception is caught and
				// logged below.
				if (op.equalsIgnoreCase("GenericCallback")) {
					String str = getRuntime().getCurrentScope().peekParam().string();
					Intent callbackIntent = new Intent("from.led.MESSAGE");
					// The parameter text travels under the same key as the broadcast action.
					callbackIntent.putExtra("from.led.MESSAGE", str);
					GuiGlobals.getActivity().sendBroadcast(callbackIntent);
				} else if (op.equalsIgnoreCase("DismissAndDisplayScreen")) {
					String screenName = getScreenName();
					// The screen name becomes the intent's action, which the activity that started
					// this one receives as the result.
					Intent callbackIntent = new Intent(screenName);
					GuiGlobals.getActivity().setResult(Activity.RESULT_OK, callbackIntent);
					GuiGlobals.getActivity().finish();
				} else {
					getRuntime().getCurrentScope().fail(String.format("Unknown QuickPay operation: %s", op));
				}
			} catch (Exception ex) {
				AppLogger.getInstance().exception("QuickPay", ex);
			}

			return DataNode.nullNode();
		}

	}
}
