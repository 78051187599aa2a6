/*
 * Opens the Android share sheet with plain text when the "Operation" attribute is "Share" in any
 * case, and calls fail on the current scope for any other value. The text comes from "Content" and
 * the chooser title from "Title". Both are read through cached resolvers evaluated against the
 * current scope converter. The chooser is started from the activity held by GuiGlobals. The action
 * returns a null node in every case and exposes no bindings or children.
 */
package led.social;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.android.GuiGlobals;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;
import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;

/**
 * A {@link ShareOperation} defines a sharing operation
 * 
 * Example:
 * 
 * <code>
 * <led.social.ShareOperation Operation="Share" Content="<Param t="types.Text"/>Hello World</Param>" Title="Share" />
 * </code>
 * 
 */
public class ShareOperation extends TypeFactory {

	@Override
	public Context2 instantiate(DataNode params, Context2 context) {

		ShareOperationInstance inst = new ShareOperationInstance(this, params, context);
		inst.init();

		return inst;
	}

	public static class ShareOperationInstance extends Action implements Producer {

		public ShareOperationInstance(TypeFactory factory, DataNode params, Context2 context) {
			super(factory, params, context);
		}

		// Parameter Operation
		private Object operationParam;

		public DataNode resolveOperation(ValueConverter converter) {
			// The raw attribute is cached on first use, while resolveSource runs on every read
			// with the given converter; Title and Content follow the same pattern.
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

		// Parameter Title
		private Object titleParam;

		public DataNode resolveTitle(ValueConverter converter) {
			if (titleParam == null) {
				titleParam = getAttrObject("Title");
			}

			return resolveSource(titleParam, converter);
		}

		/**
		 * Return current "Title".
		 * 
		 * @return the value.
		 */
		public String getTitle() {
			return readString(resolveTitle(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Title");
		}

		// Parameter Content
		private Object contentParam;

		public DataNode resolveContent(ValueConverter converter) {
			if (contentParam == null) {
				contentParam = getAttrObject("Content");
			}

			return resolveSource(contentParam, converter);
		}

		/**
		 * Return current "Content".
		 * 
		 * @return the value.
		 */
		public String getContent() {
			return readString(resolveContent(getRuntime().getCurrentScope().getConverter()), getRuntime()
					.getCurrentScope().getConverter(), "Content");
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
			String operation = getOperation();

			// The match ignores case, so "share" and "SHARE" also open the chooser.
			if (operation.equalsIgnoreCase("Share")) {

				ArrayList<Uri> uris = new ArrayList<Uri>();

				// An implicit ACTION_SEND intent of type text/plain carries Content in EXTRA_TEXT.
				// Wrapping it with createChooser makes Android show a picker titled with Title
				// instead of going straight to a default app.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getContent());

				sendIntent.setType("text/plain");

				// startActivity returns without waiting for the user's choice, so this action
				// finishes before anything is actually shared.
				GuiGlobals
						.getActivity()
						.startActivity(
								Intent.createChooser(sendIntent, getTitle()));

			} else {
				// Not yet supported.
				getRuntime().getCurrentScope().fail(String.format("Unknown Share operation: %s", operation));
			}

			// Returned both after a share is launched and after fail has run for an unknown
			// operation.
			return DataNode.NullNode.nullNode();

		}

	}

}
