/*
 * Shows the URL from the "url" extra in a WebView with JavaScript on, keeping link navigation
 * inside that view. Back first walks the WebView history; once it is empty, the app's launcher
 * activity is started and the activity closes. Tapping the image view does the same. BeaconService
 * opens this activity for notification URLs starting with "http".
 */
package com.cyrevik.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.WebActivityIds.bi_activity_web);

		this.webView = (WebView) findViewById(ResourceIds.ViewIds.biWebView);

		View v = findViewById(ResourceIds.ViewIds.biImageView);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchAppHome();
				finish();
			}
		});

		WebSettings settings = this.webView.getSettings();

		settings.setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps clicked links in this WebView
				// rather than handing them to another app.
				view.loadUrl(url);
				return true;
			}
		});
	}

	private void launchAppHome() {
		PackageManager pm = getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		if (this.webView.canGoBack()) {
			this.webView.goBack(); // Take care of calling this method on
									// UI thread.
		} else {
			this.launchAppHome();

			super.onBackPressed();
		}
	}

	/**
	 * Consumes the back key while the WebView has history; otherwise the key takes the default
	 * path, which reaches onBackPressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
	    	this.webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // The home item only closes the activity and does not start the launcher activity.
	        finish();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
