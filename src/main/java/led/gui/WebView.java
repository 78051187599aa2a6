/*
 * Defines a GUI element type that wraps an Android WebView and links page events to the scripting
 * runtime. The outer class builds a default node (empty Url, ScalesPage "Y"), merges it into each
 * element node and creates a WebViewInstance. The instance applies its browser settings and page
 * clients in applyVisibility, loads the Url attribute unless loadHtml or loadUrl already supplied
 * content, and runs the OnDidStartLoad, OnDidEndLoad and OnFailLoad producers inside a runtime
 * call. loadUrl also registers a script bridge named "Android" whose messages run OnAction when
 * the current page shares the loaded site's scheme and authority. goBack and getGoForward move
 * through history and report with wrapped booleans.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.android.GuiGlobals;
import ledata.core.Context2;
import ledata.core.DataNode;
import ledata.core.ErrorReporter;
import ledata.core.ExecutionContext;
import ledata.core.Instance;
import ledata.core.Producer;
import ledata.core.TypeFactory;
import ledata.core.ValueConverter;
import led.logging.AppLogger;
import led.logging.Logger2;
import led.parser.ParseException2;
import led.util.Bindings.ActionResult;
import led.util.Bindings.Binding;

import org.json.JSONException;
import org.json.JSONObject;

public class WebView extends BaseGUI {

	public static class WebViewInstance extends BaseGUI.ViewInstance {

		/**
		 * Raw Url attribute, fetched once by getUrlProperty and resolved again on every read.
		 */
		private Object urlValue;

		public WebViewInstance(TypeFactory factory, DataNode node, Context2 context) {
			super(factory, node, context);
		}

		@Override
		public void applyVisibility() 
		{
			if (AppLogger.getInstance().isEnabled()) 
				AppLogger.getInstance().debug("doUpdateContent", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS").format(Calendar.getInstance().getTime()));
					
			// Apply settings to View
			final Logger2 logger = AppLogger.getInstance();
			
			android.webkit.WebView webView = (android.webkit.WebView) view;
			String urlStr = getUrl();
			
			WebSettings webSettings = webView.getSettings();
			// Scripts must be on for pages to reach the bridge that loadUrl registers.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			
			webSettings.setBuiltInZoomControls(true);
			
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			
			// With overview mode, the page is laid out at its declared viewport width and then
			// zoomed out to fit the view.
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			
			webSettings.setSaveFormData(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");

			WebChromeClient wvcc = new WebChromeClient();
			webView.setWebChromeClient(wvcc);
						
			if (logger.isEnabled()) 
				logger.debug("UserAgent", webSettings.getUserAgentString());
			
			// Replaces the client on every applyVisibility, sending page start, finish and error
			// events to the element's producers.
			webView.setWebViewClient(new WebViewClient() {				
				@Override
				public void onPageFinished(android.webkit.WebView view, String url) {
					notifyPageFinished(view);
					super.onPageFinished(view, url);
					
					if (logger.isEnabled())
						logger.error("onPageFinished", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS").format(Calendar.getInstance().getTime()));
				}
				
				@Override
				public void onPageStarted(android.webkit.WebView view,String url,Bitmap icon) { 
					super.onPageStarted(view, url, icon); 
					notifyPageStarted(view);
					
					if (logger.isEnabled())
						logger.error("onPageStarted", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS").format(Calendar.getInstance().getTime()));
				}
				
	
				@Override
				public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
					notifyLoadFailed(view, description);
					
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				
				@Override
			    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
					// Returning true stops the WebView from loading the URL itself, so handled
					// schemes are consumed and every other URL loads normally.
					boolean returnValue = true;
			        if(url.startsWith("waze://")){
			        	try {
				        	// Takes the text after the first "ll=", cuts it at "&" and splits it
				        	// on commas; "...ll=1.5,2.5&z=3" gives "1.5" and "2.5".
				        	String [] latlng = url.split("ll=")[1].split("&")[0].split(",");
				        	
				            NavigationDialog.showNavigationDialog(latlng[0], latlng[1]);
			        	} catch (Exception e) {
			        		// A URL without "ll=" or without a comma throws here, and the WebView
			        		// then tries to load that URL itself.
			        		returnValue = false;
			        	}
	
			        } else if(url.startsWith("tel:")){
			        	// ACTION_DIAL opens the dialer with the number filled in but does not
			        	// place the call.
			        	Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			        	GuiGlobals.getMainFrame().getContext().startActivity(dial);
			        } else {
			        	returnValue = false;
			        }
	
			       return returnValue;
			    }
			});
						
			// Once loadHtml or loadUrl has set the content, applyVisibility no longer reloads the
			// Url attribute over it.
			if (!(loadingHtml)) {
				// The type's default Url is empty, so an element without its own Url loads
				// nothing.
				if (!urlStr.equalsIgnoreCase("")) {
					// URLs ending in "pdf" are passed as a parameter to an embedded online
					// document viewer.
					if (urlStr.endsWith("pdf"))
						urlStr = "http://docs.google.com/viewer?embedded=true&url=" + urlStr;
					
					webView.loadUrl(urlStr);
				}
			}
			webView.requestFocus(View.FOCUS_DOWN);		
			
		}
		
		/**
		 * Set false by createView and true by loadHtml and loadUrl.
		 */
		private boolean loadingHtml;
		/**
		 * URL last given to loadUrl; only its scheme and authority are compared.
		 */
		private Uri bridgeSite;
		
		/**
		 * Moves one page forward when history allows and returns wrapped true; otherwise it only
		 * logs and returns wrapped false.
		 */
		public DataNode getGoForward()
		{
			android.webkit.WebView webView = (android.webkit.WebView) view;
			DataNode result = null;
			if(webView.canGoForward())
			{

				webView.goForward();
				AppLogger.getInstance().debug("GoForward", "GoForward");	
				result = DataNode.wrap(true);
			}
			else				
			{							
				AppLogger.getInstance().debug("GoForward", "Can't GoForward!!");		
				result = DataNode.wrap(false);
			}
				
			return result;
					
		}
		
		public String getUrl()
		{
			ValueConverter converter = getRuntime().getCurrentScope().getConverter();		
			return readString(getUrlProperty(converter), converter, "Url");
		}
		
		
		
		/**
		 * The attribute object is cached, but resolveSource runs on every call, so a bound value
		 * is read fresh each time.
		 */
		public DataNode getUrlProperty(ValueConverter converter) {
			// Invariant value
			if (urlValue == null) {
				urlValue = getAttrObject("Url");
			}
			return resolveSource(urlValue, converter);
		}
		
		
		
		/**
		 * Runs OnDidStartLoad, if present, in a runtime call whose argument is the null node;
		 * finally pairs endCall with beginCall even when the producer throws.
		 */
		void notifyPageStarted(android.webkit.WebView view) {
			Producer p = getDidStartLoad();
			if (p != null) {
				ExecutionContext ctx = getRuntime().beginCall(DataNode.nullNode(), true);
				try {
					p.produce();
				} finally {
					getRuntime().endCall(ctx);
				}
			}
		}
		
		/**
		 * The error description is not passed to OnFailLoad; the producer gets the null node like
		 * the other page events.
		 */
		void notifyLoadFailed(android.webkit.WebView view, String description) {
			Producer p = getDidFailLoad();
			if (p != null) {
				ExecutionContext ctx = getRuntime().beginCall(DataNode.nullNode(), true);
				if (p != null) {
					try {
						p.produce();
					} finally {
						getRuntime().endCall(ctx);
					}
				}
			}
		}
		
		/**
		 * Maps event names to their producers for binding; any other name gets an empty binding.
		 */
		@Override
		public ActionResult select(String name) {
			if ("OnDidStartLoad".equals(name)) {
				return new Binding(getDidStartLoad(), false);
			} else if ("OnDidEndLoad".equals(name)) {
				return new Binding(getDidEndLoad(), false);
			} else if ("OnFailLoad".equals(name)) {
				return new Binding(getDidFailLoad(), false);
			} else if ("OnAction".equals(name)) {
				return new Binding(getOnAction(), false);
			} else {
				return Binding.empty();
			}
		}
		
		
		/**
		 * Invalidating makes the view redraw the finished page before OnDidEndLoad runs.
		 */
		void notifyPageFinished(android.webkit.WebView view) {
			view.invalidate();
			Producer p = getDidEndLoad();
			if (p != null) {
				ExecutionContext ctx = getRuntime().beginCall(DataNode.nullNode(), true);
				try {
					p.produce();
				} finally {
					getRuntime().endCall(ctx);
				}
			}
		}
		
		private Producer didStartLoad;

		/**
		 * Only a non-null result is cached, so a missing child is looked up again on every call.
		 */
		public Producer getDidStartLoad() {
			if (didStartLoad == null) {
				didStartLoad = (Producer) getChildObject("OnDidStartLoad");
			}
			return didStartLoad;
		}
		
		private Producer didEndLoad;
		
		public Producer getDidEndLoad() {
			if (didEndLoad == null) {
				didEndLoad = (Producer) getChildObject("OnDidEndLoad");
			}
			return didEndLoad;
		}
		
		private Producer didFailLoad;
		
		public Producer getDidFailLoad() {
			if (didFailLoad == null) {
				didFailLoad = (Producer) getChildObject("OnFailLoad");
			}
			return didFailLoad;
		}
		private boolean resetHistory;
		
		@SuppressLint("NewApi")
		@Override
		protected android.view.View createView() {
			// Marks a fresh view; the next goBack call clears this flag.
			resetHistory = true;
			android.webkit.WebView newView = new android.webkit.WebView(GuiGlobals.getMainFrame().getContext());
			// A new view has no explicit content yet, so the next applyVisibility loads the Url
			// attribute.
			loadingHtml = false;
			return newView;
		}
		
		@Override
		public List<Object> children() {
			// Lists only the producers that exist, always in the order start, end, fail, action.
			ArrayList<Object> slots = new ArrayList<Object>();
			if (getDidStartLoad() != null) {
				slots.add(getDidStartLoad());
			}
			if (getDidEndLoad() != null) {
				slots.add(getDidEndLoad());
			}
			if (getDidFailLoad() != null) {
				slots.add(getDidFailLoad());
			}
			if(getOnAction() != null)
			{
				slots.add(getOnAction());
			}
			return slots;
		}
		
		
		public class JsBridge {
			Context context;
			String lastMessage= "";
			
	        JsBridge(Context context) {
	            this.context = context;
	        }

	        @JavascriptInterface
	        public String deviceCallback(String request) {
	        	JSONObject jObject = null; 
	            try {
					 // The parsed object only feeds the debug log; invalid JSON is logged and the
					 // raw request is still forwarded.
					 jObject  = new JSONObject(request);
				} catch (JSONException e) {
					AppLogger.getInstance().logError("WebViewInstance", "JSONException", e);
				}
	            lastMessage = request;
	            final String message = request;
	           
	            // Bridge calls arrive off the UI thread, so reading the page URL and running
	            // OnAction are posted to it.
	            GuiGlobals.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a page of the site that LoadUrl opened may run OnAction.
						Uri page = Uri.parse(String.valueOf(((android.webkit.WebView) view).getUrl()));
						// A page with the same scheme, host and port but a different path still
						// passes; any change of scheme, host or port drops the message.
						if (TextUtils.equals(page.getScheme(), bridgeSite.getScheme()) && TextUtils.equals(page.getAuthority(), bridgeSite.getAuthority()))
							notifyAction(message);
					}
				});
	            
	            if(jObject != null)
				{
	            	final Logger2 logger = AppLogger.getInstance();
	            	if(logger.isEnabled())
	            		logger.debug("GoForward", jObject.toString());
				}
	            // Scripts get this fixed text whether or not OnAction ran.
	            return "Response from deviceCallback";
	        }
	        
	        
		}
		
		public void loadHtml(String html)
		{
			// Before init completes the call is only logged and the content is dropped.
			if(!initialized) {
				AppLogger.getInstance().debug("loadHTML", "GUI Not inited");
				return;
			}
			
			android.webkit.WebView webView = (android.webkit.WebView) view;
			
			loadingHtml = true;
			// With a null base URL the page has no site of its own, so bridge messages from it
			// fail the site check.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		
		public void loadUrl(String url)
		{
			if(!initialized) {
				AppLogger.getInstance().debug("loadHTML", "GUI Not inited");
				return;
			}
			
			android.webkit.WebView webView = (android.webkit.WebView) view;
			
			// Stops applyVisibility from replacing this page with the Url attribute.
			loadingHtml = true;
			String urlStr = url;
			
			if (urlStr.endsWith("pdf"))
				urlStr = "http://docs.google.com/viewer?embedded=true&url=" + urlStr;
			
			// Taken from the URL before PDF wrapping, so pages shown through the viewer do not
			// match it.
			bridgeSite = Uri.parse(url);
			// Registered before loading so the new page can call it; each call registers a new
			// bridge under the same name.
			webView.addJavascriptInterface(new JsBridge(GuiGlobals.getActivity().getApplicationContext()), "Android");
			webView.loadUrl(urlStr);
			// Clears the back and forward list after starting the load, so later goBack calls work
			// from this page onward.
			webView.clearHistory();
		}
		
		public void notifyAction(String actionId) {
			// The message text becomes the call argument that OnAction sees; endCall runs even
			// when no OnAction exists.
			ExecutionContext ctx = getRuntime().beginCall(DataNode.wrap(actionId), true);
			try {
				Producer action = getOnAction();
				if (action != null) {
					action.produce();

				}
			} finally {
				getRuntime().endCall(ctx);
			}
		}
		
		private Producer onAction;		
		
		public Producer getOnAction() {
			if (onAction == null) {
				onAction = (Producer) getChildObject("OnAction");
			}
			return onAction;
		}
		public DataNode goBack()
		{
			android.webkit.WebView webView = (android.webkit.WebView) view;
			DataNode result = null;
			if (webView.canGoBack())
			{				
				// With exactly one entry behind the page and a view already past its first goBack,
				// this branch runs and returns false.
				if (!webView.canGoBackOrForward(-2) && webView.canGoBackOrForward(-1) && !resetHistory)
				{
					webView.goBackOrForward(-2);				
					result = DataNode.wrap(false);
				} else {
					// Every call leaves resetHistory false, so only the first goBack on a new view
					// skips the -2 branch.
					if (resetHistory)
						resetHistory = false;
					webView.goBack();
					result = DataNode.wrap(true);
				}
			}
			else				
			{
				if (resetHistory)
					resetHistory = false;
				AppLogger.getInstance().debug("GoBack", "Can't GoBack!!");		
				result = DataNode.wrap(false);
			}
				
			return result;
		}

	}

	/**
	 * Parsed once in the constructor and shared by every node this type builds.
	 */
	private DataNode defaults;

	public WebView() {
		// Default settings.
		try {
			defaults = DataNode.NodeFactory.fromXmlString("<Defaults Url=\"\" ScalesPage=\"Y\"/>");
		} catch (ParseException2 ex) {
			ledata.core.Logger2 reporter = ErrorReporter.getReporter();
			reporter.logException(ex);
		}
	}
	
	@Override
	public void addDefaults(List<DataNode> defaults) {
		// This type's defaults go into the list ahead of those the superclass adds.
		defaults.add(this.defaults);
		super.addDefaults(defaults);
	}
	
	/**
	 * Creates a view.
	 */
	@Override
	public Context2 instantiate(DataNode node, Context2 context) {
		// Gathers the defaults from this class and its superclasses and attaches them as children
		// of the node.
		List<DataNode> defaults = new ArrayList<DataNode>();
		addDefaults(defaults);
		if (defaults.size() !=0) {
			node = node.withChildren(defaults);
		}
		
		Instance instance = new WebViewInstance(this, node, context);
		// init runs before the instance is returned, and loadHtml and loadUrl check the state it
		// sets.
		instance.init();
		return instance;
	}
}
