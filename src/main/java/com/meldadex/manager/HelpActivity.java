/*
 * Shows bundled HTML help pages, or a requested network URL, in a WebView with back, forward,
 * reload, external and close buttons. onCreate picks an asset folder by checking each locale
 * folder for index.html. It then restores WebView state or loads the requested URL, page key or
 * index page. HelpWebViewClient updates the title and buttons after each page, retries failing
 * URLs that carry a fragment, and decides which links leave the WebView. onDestroy keeps state in
 * the static savedState for a later launch with reload_state, and writes the visited URLs to a
 * private file.
 */
package com.meldadex.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import support.NetUtils;

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Activity that shows the help pages.
 */
public final class HelpActivity extends BaseActivity {
	/**
	 * Lets the anonymous WebChromeClient call Activity methods without a qualified this.
	 */
	public final Activity activity = this;

	public WebView webView;

	public ImageButton backButton;

	public ImageButton forwardButton;

	public ImageButton externalButton;

	public ImageButton reloadButton;

	/**
	 * Set at the start of onCreate; assetExists reads assets through it, so it must be set before
	 * the first check.
	 */
	public static Context current;

	/**
	 * True when a network URL or saved request state was loaded; it shows the external button and
	 * changes how links are handled.
	 */
	public boolean fromRequest = false;

	/**
	 * Written by onDestroy and read by the next instance launched with reload_state, so it
	 * outlives this Activity.
	 */
	public static Bundle savedState;

	public static String pageBaseUrl;

	public static String defaultPageBaseUrl;

	public static String localePageBaseUrl;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		current = HelpActivity.this;
		setTheme(Manager.themeId);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		// English is the fallback; each later existing folder overrides it, so if both locale
		// folders hold index.html, defaultPageBaseUrl wins.
		pageBaseUrl = "file:///android_asset/html-en/";
		defaultPageBaseUrl = "file:///android_asset/html-" + NetUtils.getLocale(false) + "/";
		localePageBaseUrl = "file:///android_asset/html-" + NetUtils.getLocale(true) + "/";

		if (assetExists(localePageBaseUrl + "index.html")) {
			pageBaseUrl = localePageBaseUrl;
		}

		if (assetExists(defaultPageBaseUrl + "index.html")) {
			pageBaseUrl = defaultPageBaseUrl;
		}

		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(true);
		settings.setSupportMultipleWindows(false);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient() {

			@SuppressLint("NewApi")
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("MyApplication", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				// Returning true marks the console message as handled after logging it.
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					if (newProgress < 100) {
						// Activity progress runs 0 to 10000, so WebView's 0 to 100 is scaled by
						// 100, e.g. 42 becomes 4200.
						activity.setProgress(newProgress * 100);
						activity.setProgressBarVisibility(true);
					} else {
						activity.setProgressBarVisibility(false);
					}

				} catch (Exception e) {
					// Ignored
				}
			}

		});
		webView.setWebViewClient(new HelpWebViewClient());

		final Intent intent = this.getIntent();

		// Set only by onSaveInstanceState once a page was loaded, so a recreated Activity resumes
		// its history instead of reloading.
		if (savedInstanceState != null && savedInstanceState.getBoolean("webview_state_present", false)) {
			webView.restoreState(savedInstanceState);
		} else {
			if (intent != null) {
				if (intent.getBooleanExtra("reload_state", false) && savedState != null) {
					fromRequest = true;
					settings.setUseWideViewPort(true);

					if (savedState != null) {
						webView.restoreState(savedState);
					}
					setTitle(R.string.requestedPageTitle);

				} else {
					String initialRequest = intent.getStringExtra("requested_url");
					// Only http and https URLs count; anything else falls through to the page key
					// and index.
					if (initialRequest != null && URLUtil.isNetworkUrl(initialRequest)) {
						fromRequest = true;
						settings.setUseWideViewPort(true);
						setTitle(R.string.requestedPageTitle);
						webView.loadUrl(initialRequest);
					} else {
						String requestedPageKey = intent.getStringExtra("requested_page_key");
						if (requestedPageKey != null && requestedPageKey.length() > 0) {
							String requestedUrl = pageBaseUrl + requestedPageKey;
							try {
								// A page missing from the chosen locale folder, or a failed check,
								// falls back to the same key under html-en.
								if (!assetExists(requestedUrl)) {
									requestedUrl = "file:///android_asset/html-en/" + requestedPageKey;
								}
							} catch (Exception e) {
								e.printStackTrace();
								requestedUrl = "file:///android_asset/html-en/" + requestedPageKey;
							}
							webView.loadUrl(requestedUrl);
						} else {
							webView.loadUrl(pageBaseUrl + "index.html");
						}
					}
				}
			} else {
				webView.loadUrl(defaultPageBaseUrl + "index.html");
			}
		}

		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(backListener);

		forwardButton = (ImageButton) findViewById(R.id.forwardButton);
		forwardButton.setOnClickListener(forwardListener);

		reloadButton = (ImageButton) findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(reloadListener);

		externalButton = (ImageButton) findViewById(R.id.externalButton);
		externalButton.setOnClickListener(externalListener);

		// Without a request the external button is hidden and the panel's weight sum is lowered to
		// 4.
		if (!fromRequest) {
			externalButton.setVisibility(View.GONE);
			LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);
			buttonPanel.setWeightSum(4f);
		}

		View close = findViewById(R.id.closeButton);
		close.setOnClickListener(closeListener);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A fresh Bundle each time, so the next reload_state launch sees only this instance's
		// history.
		savedState = new Bundle();
		webView.saveState(savedState);

		try {
			@SuppressWarnings("resource") ObjectOutputStream out = new ObjectOutputStream(openFileOutput("history_data", MODE_PRIVATE));
			WebBackForwardList list = webView.copyBackForwardList();
			ArrayList<String> urlList = new ArrayList<String>();
			String url;

			// Forward entries are dropped: with five entries and current index 2, three URLs are
			// written.
			for (int i = 0; i <= list.getCurrentIndex(); i++) {
				url = list.getItemAtIndex(i).getUrl();
				urlList.add(url);
			}
			out.writeObject(urlList);
			out.close();

			// Only request mode records the current URL in the app's preferences.
			if (fromRequest) {
				SharedPreferences sharedPreferences = Manager.instance.getSharedPreferences("com.meldadex.manager_preferences", MODE_PRIVATE);
				Editor preferencesEditor = sharedPreferences.edit();
				preferencesEditor.putString("last_redirect_url", list.getCurrentItem().getUrl()).apply();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history and only closes the Activity when none is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		String url = webView.getUrl();
		// No flag is written before a page loads, so onCreate then loads a page instead of
		// restoring an empty state.
		if (url != null && url.length() > 0) {
			webView.saveState(outState);
			outState.putBoolean("webview_state_present", true);
		}
	}

	public final class HelpWebViewClient extends WebViewClient {

		/**
		 * Last failing URL that was retried; the same URL failing again right after is left alone,
		 * which ends the retry loop.
		 */
		public String retriedUrl;

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			setTitle(view.getTitle());
			// Button state follows the history after each finished page.
			backButton.setEnabled(view.canGoBack());
			forwardButton.setEnabled(view.canGoForward());

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only URLs with a fragment are retried, once; other errors are left as shown. Example:
			// "a.html#s" loads "a.html", then "a.html#s".
			if (failingUrl == null) {
				return;
			}

			if (failingUrl.contains("#") && !failingUrl.equals(retriedUrl)) {
				retriedUrl = failingUrl;
				Log.v("LOG","failing url:"+failingUrl);
				// first load the same page without the hash, then load the whole URL
				if (NetUtils.getSdkVersion() > Build.VERSION_CODES.GINGERBREAD) {
					// Keeps the text before the first hash, e.g. "a.html#s#t" gives "a.html"; the
					// thread then pauses 400 ms before loading the full URL.
					String simpleUrl = failingUrl.split("#")[0];
					view.loadUrl(simpleUrl);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				view.loadUrl(failingUrl);
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null) {
				return false;
			}

			Intent intent;

			// In request mode network URLs stay in the WebView; other schemes go to another app,
			// and if starting it throws, the URL is loaded here.
			if (HelpActivity.this.fromRequest) {
				if (URLUtil.isNetworkUrl(url)) {
					return (false);
				} else {
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						NetUtils.startActivitySafely(HelpActivity.this.getApplicationContext(), intent);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						// fall back to loading the URL in the webview
						view.loadUrl(url);
						return true;
					}
				}
			}
			try {
				// Otherwise asset pages stay in the WebView, market links open the store and any
				// other URL goes to another app; an exception returns false so the WebView loads
				// it.
				if (url.startsWith("file")) {
					return (false);

				} else if (url.startsWith("market")) {
					NetUtils.startActivitySafely(HelpActivity.this.getApplicationContext(), getMarketIntent(current));
					return true;
				}

				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				NetUtils.startActivitySafely(HelpActivity.this.getApplicationContext(), intent);
				return true;

			} catch (Exception e) {
				return false;
			}

		}
	}

	public final View.OnClickListener backListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (getWebView(HelpActivity.this).canGoBack()) {
				getWebView(HelpActivity.this).goBack();
			}

		}
	};

	public final View.OnClickListener forwardListener = new View.OnClickListener() {
		public void onClick(View v) {
			getWebView(HelpActivity.this).goForward();

		}
	};

	public final View.OnClickListener reloadListener = new View.OnClickListener() {
		public void onClick(View v) {
			getWebView(HelpActivity.this).reload();

		}
	};

	public final View.OnClickListener externalListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Hands the current page to another app through an ACTION_VIEW intent.
			String url = getWebView(HelpActivity.this).getUrl();
			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				NetUtils.startActivitySafely(HelpActivity.this.getApplicationContext(), intent);

			}

		}
	};

	public final View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();

		}
	};

	/**
	 * Uses the market scheme when some activity can handle it, and otherwise the store's https
	 * page.
	 */
	public static Intent getMarketIntent(Context context) {
		Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meldadex.manager"));

		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(result, 0);
		if (activities == null || activities.size() == 0) {
			result = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.meldadex.manager"));

		}

		return result;
	}

	/**
	 * Static accessors through which the click listeners reach the view and state of their
	 * HelpActivity.
	 */
	public static WebView getWebView(HelpActivity holder) {
		return holder.webView;
	}

	public static ImageButton getBackButton(HelpActivity holder) {
		return holder.backButton;
	}

	public static ImageButton getForwardButton(HelpActivity holder) {
		return holder.forwardButton;
	}

	public static boolean isFromRequest(HelpActivity holder) {
		return holder.fromRequest;
	}

	public boolean assetExists(String assetUrl) {
		try {
			if (assetUrl.startsWith("file:///android_asset/")) {
				assetUrl = assetUrl.substring(22);
			}
			InputStream stream = current.getAssets().open(assetUrl);
			if (stream != null) {
				stream.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
