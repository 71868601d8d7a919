/*
 * Shows a web page in an in-app WebView, taking the URL, header title and share flag from the
 * starting Intent. onCreate configures the view, loads the URL with user id and session added by
 * Utils, and wires the header back button and the back, forward and reload toolbar icons. The
 * inner chrome client keeps the header title and progress bar in step with the page. The resume
 * and pause hooks pair WebView pausing with analytics page timing under one page name.
 */
package com.braneza.ysdr.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.Utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class J0_MasterActivity extends Activity {
	private WebView webView;
	private ImageView web_back;
	private ImageView goForward;
	private ImageView reload;
	private ProgressBar web_progress;
	private TextView titleTextView;
	/**
	 * Intent extra keys that callers use to pass the page URL, the header title and the share
	 * flag.
	 */
	public static final String WEBURL = "weburl";
	public static final String WEBTITLE = "webtitle";
	public static final String IS_SHARE = "is_share";
	private Boolean is_share = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		LinearLayout back = (LinearLayout) findViewById(R.id.topview_back);
		back.setVisibility(View.VISIBLE);
		titleTextView = (TextView) findViewById(R.id.topview_title);
		web_progress = (ProgressBar) findViewById(R.id.web_progress);
		webView = (WebView) findViewById(R.id.webview_webView);
		// Returning true after loading the URL in this same view keeps link clicks inside the
		// activity instead of handing them to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		WebChromeClient mWebChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// A 25 percent starting scale, together with the wide viewport and overview mode, shows
		// desktop-width pages zoomed out to fit the screen.
		webView.setInitialScale(25);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		Intent intent = getIntent();
		String url = intent.getStringExtra(WEBURL);
		String title = intent.getStringExtra(WEBTITLE);
		is_share = getIntent().getBooleanExtra(IS_SHARE, false);
		// With no URL extra nothing is loaded; with no title extra the header is filled later by
		// onReceivedTitle.
		if (url != null) {
			webView.loadUrl(Utils.addUidAndSessionToUrl(url));
		}
		if (title != null) {
			titleTextView.setText(title);
		}
		back.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				J0_MasterActivity.this.finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}

		});
		web_back = (ImageView) findViewById(R.id.web_back);
		web_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toolbar back icon walks the page history first and only closes the activity
				// when no earlier page is left.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					J0_MasterActivity.this.finish();
				}
			}
		});
		goForward = (ImageView) this.findViewById(R.id.goForward);
		goForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		reload = (ImageView) this.findViewById(R.id.reload);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		// The page name passed to onPageStart must match the one given to onPageEnd in onPause so
		// the analytics agent can pair the visit.
		MobclickAgent.onPageStart("达人秀"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
		MobclickAgent.onPageEnd("达人秀");
		MobclickAgent.onPause(this);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the activity at once, skipping the page history that the
		// toolbar back icon uses.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			J0_MasterActivity.this.finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			titleTextView.setText(title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The window progress feature runs from 0 to 10000, so the 0 to 100 page progress is
			// scaled by 100; at 40 percent this sets 4000.
			J0_MasterActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			web_progress.setVisibility(View.VISIBLE);
			web_progress.setProgress(newProgress);
			// The bar is shown on every update and hidden once loading reaches 100.
			if (newProgress >= 100) {
				web_progress.setVisibility(View.GONE);
			}
		}
	}
}
