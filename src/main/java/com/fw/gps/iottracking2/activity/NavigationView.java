/*
 * Shows the web page passed in the url extra inside an in-app WebView, titled with the search
 * extra. Navigation uses it for map search pages. JavaScript, DOM storage, a database and
 * geolocation are enabled so those pages can run and locate the user.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;

public class NavigationView extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigationview);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		textView_Title.setText(getIntent().getStringExtra("search"));

		webView = (WebView) findViewById(R.id.webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		webSettings.setDatabaseEnabled(true);
		// The WebView's geolocation data is kept in the app's private database directory.
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setGeolocationDatabasePath(dir);

		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			// Loads every followed link in this WebView instead of handing it to an external
			// browser.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants geolocation only to the origin of the page this screen was opened on, without
				// remembering the choice, because retain is false; any other origin is refused.
				Uri page = Uri.parse(getIntent().getStringExtra("url")), asking = Uri.parse(origin);
				callback.invoke(origin, page.getScheme().equalsIgnoreCase(asking.getScheme())
						&& page.getEncodedAuthority().equalsIgnoreCase(asking.getEncodedAuthority()), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});

		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first and closes the activity only when no history
		// is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
