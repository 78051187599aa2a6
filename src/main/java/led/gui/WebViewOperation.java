/*
 * Action driven by node data that operates on a named web view child. The factory creates an
 * instance and calls init before returning it. execute then reads the Operation, WebViewName, Url
 * and Html attributes through the current scope's converter and dispatches on the operation name,
 * ignoring case. Each attribute's raw source is fetched from the node once and cached, but it is
 * resolved again on every read, so values follow whatever scope is current.
 */
package led.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ledata.core.Action;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

public class WebViewOperation extends TypeFactory {	

	@Override
	public Context2 instantiate(DataNode node, Context2 context) {
		WebViewOperationInstance instance = new WebViewOperationInstance(this, node, context);
		instance.init();
		return instance;
	}

	public static class WebViewOperationInstance extends Action implements Producer {
		
		public WebViewOperationInstance(TypeFactory factory, DataNode node, Context2 context) {
			super(factory, node, context);
		}
		
		public String getWebViewName()
		{
			ValueConverter converter = getRuntime().getCurrentScope().getConverter();		
			return readString(getWebViewNameProperty(converter), converter, "WebViewName");
		}
		
		
		private Object webViewNameProperty;
		
		/**
		 * Caches the raw attribute on the first call; resolveSource runs every time with the
		 * converter the caller passes in.
		 */
		public DataNode getWebViewNameProperty(ValueConverter converter) {
			// Invariant value
			if (webViewNameProperty == null) {
				webViewNameProperty = getAttrObject("WebViewName");
			}
			return resolveSource(webViewNameProperty, converter);
		}
		
		@Override
		public ActionResult select(String name)
		{
			return Binding.empty();
		}
		
		private Object operationProperty;
		public DataNode getOperationProperty(ValueConverter converter) {
			// Invariant value
			if (operationProperty == null) {
				operationProperty = getAttrObject("Operation");
			}
			return resolveSource(operationProperty, converter);
		}
		
		
		private Object urlProperty;
		public DataNode getUrlProperty(ValueConverter converter) {
			// Invariant value
			if (urlProperty == null) {
				urlProperty = getAttrObject("Url");
			}
			return resolveSource(urlProperty, converter);
		}
		public String getOperation()
		{
			ValueConverter converter = getRuntime().getCurrentScope().getConverter();		
			return readString(getOperationProperty(converter), converter, "Operation");
		}
		private Object htmlProperty;
		public DataNode getHtmlProperty(ValueConverter converter) {
			// Invariant value
			if (htmlProperty == null) {
				htmlProperty = getAttrObject("Html");
			}
			return resolveSource(htmlProperty, converter);
		}
		
		public String getUrl()
		{
			ValueConverter converter = getRuntime().getCurrentScope().getConverter();		
			return readString(getUrlProperty(converter), converter, "Url");
		}
		public String getHtml()
		{
			ValueConverter converter = getRuntime().getCurrentScope().getConverter();		
			return readString(getHtmlProperty(converter), converter, "Html");
		}

		@Override
		public List<Object> children() {
			// Returns a new empty list on each call, so the operation reports no child nodes.
			return new ArrayList<Object>();
		}

		@Override
		public DataNode execute() {
			final String operation = getOperation();
			// The child is looked up and cast before the operation is checked, so the lookup
			// happens for every operation, including unknown ones.
			WebView.WebViewInstance wVI = (WebView.WebViewInstance) getChild2(getWebViewName());
			if(operation.equalsIgnoreCase("LoadHtml"))
			{
				wVI.loadHtml(getHtml());
			} else if(operation.equalsIgnoreCase("LoadUrl"))
			{
				final Logger2 logger = AppLogger.getInstance();
				// Timestamps before and after loadUrl are logged at error level, and only when
				// logging is enabled.
				if(logger.isEnabled())
					logger.error("LoadURL", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS").format(Calendar.getInstance().getTime()));
					
				wVI.loadUrl(getUrl());
				
				if(logger.isEnabled())
					logger.error("Finish?", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS").format(Calendar.getInstance().getTime()));
			} else if(operation.equalsIgnoreCase("GoBack"))
			{
				DataNode goBack;
				// Only GoBack and GoForward return the web view's result; every other branch ends
				// at the null-node return.
				goBack = wVI.goBack();
				return goBack;
			} else if(operation.equalsIgnoreCase("GoForward"))
			{
				DataNode goForward;
				goForward = wVI.getGoForward();
				return goForward;
			} else {
				// After the unknown operation is reported to the current scope, execution reaches
				// the null-node return if fail returns.
				getRuntime().getCurrentScope().fail(String.format("Unknown string operation: %s", operation)) ;
			}
			return DataNode.nullNode();
		}
	}
}
