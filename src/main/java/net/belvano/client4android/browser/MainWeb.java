/*
 * Opens a full-screen WebView with JavaScript on, at a URL picked from the launching intent.
 */
package net.belvano.client4android.browser;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import net.belvano.client4android.R;

import util.PushUtil;

/**
 * The web app: target_url when the intent has it, else the web_url parameter of its data, else the
 * site URL. A path without "http" is taken from the site URL.
 */
public class MainWeb extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_web);

		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser app.
		webView.setWebViewClient(new WebViewClient());

		// target_url wins over the data's web_url, and SplashActivity sends one or the other.
		// Example: web_url "notice/view?id=7" has no "http", so the site URL is put before it.
		String url = getIntent().getStringExtra("target_url");
		Uri data = getIntent().getData();
		if (url == null && data != null) {
			url = data.getQueryParameter("web_url");
		}
		// Any string that contains "http" anywhere is loaded as it stands; a missing or empty one
		// falls back to the site URL itself.
		if (url == null || "".equals(url)) {
			url = PushUtil.getSiteUrl(this);
		} else if (url.indexOf("http") < 0) {
			url = PushUtil.getSiteUrl(this) + url;
		}
		webView.loadUrl(url);
	}
}
