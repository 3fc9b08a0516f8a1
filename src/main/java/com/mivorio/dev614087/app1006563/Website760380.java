/*
 * Shows one page in a WebView. It loads an asset page named by the NAVIGATION_PAGE intent extra,
 * or restored state, or a default URL from a string resource. UrlWebViewClient decides for each
 * navigation whether the WebView loads it or it is handed to another app by scheme. ChromeClient
 * grows database quotas and answers geolocation prompts, working with onRequestPermissionsResult
 * through geoCallback and geoOrigin. currentUrl, loading and resumed are shared between the
 * clients and the activity to drive the refresh item and the offline dialog, while the lifecycle
 * methods pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev614087.app1006563;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website760380 extends MivorioActivity
{
	/**
	 * -1 means not yet assigned; onCreate fills it from PageIds only in that case, so a preset
	 * value is kept.
	 */
	int pageId = -1;
	private int savedPageIndex = -1;
	WebView webView;
	/**
	 * The most recent non-blank URL whose load started. Refresh reloads it, and showOfflineError
	 * reacts only to errors for it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the offline dialog is shown only while this holds.
	 */
	private boolean resumed;
	/**
	 * When true, sms and smsto links skip their dedicated branch and all unmatched schemes are
	 * opened outside the WebView.
	 */
	private boolean useExternalHandler = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handling; while false, every
	 * prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * A single switch for the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt while a runtime permission request is pending, together with
	 * geoOrigin; both are cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1.
	 */
	private static String[] permissionList = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Stays null until the options menu is created, so every use checks for null.
	 */
	MenuItem refreshMenuItem;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (pageId == -1)
		{
			pageId = PageIds.getPageId(this);
		}

		setToolbarTitle(R.string.Website760380_activity_title);

		// The sync manager must exist before the getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled)
		{
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new UrlWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom is built in but the on-screen buttons are hidden, so pinch zoom works without
		// overlay controls.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download is offered to any app that can view the URL with its MIME type. If none
		// exists, it falls back to ExternalLinks.openUrl with the bare URL.
		this.webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
			{
				// Process the URL with the default OS handler
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch(final ActivityNotFoundException e)
				{
					ExternalLinks.openUrl(Website760380.this.webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		final Intent intent = this.getIntent();
		if (intent != null)
		{
			pageName = intent.getStringExtra("com.mivorio.dev614087.app1006563.NAVIGATION_PAGE");
		}
		if (pageName == null || pageName.equals(""))
		{
			if (savedInstanceState != null)
			{
				this.webView.restoreState(savedInstanceState);
			}
			else
			{
				this.webView.loadUrl(this.getString(R.string.Website760380_webview_content));
			}
		}
		else
		{
			final String url = "file:///android_asset/Website760380" + pageName;
			this.webView.loadUrl(url);
		}

		ContentAds.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Slot.CONTENT);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Website760380_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu can be built after loading has begun, so the loading indication is applied here
		// as well as in onPageStarted.
		if (this.loading)
		{
			this.updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected final void updateRefreshItem()
	{
		if (this.refreshMenuItem != null)
		{
			// The refresh item is expanded while a page loads, and onPageFinished collapses it
			// again.
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return Website760380.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		switch (id)
		{
			case R.id.refresh:
				if (this.webView != null)
				{
					// After a load error the WebView shows about:blank, which never replaces
					// currentUrl, so loading currentUrl retries the failed page where reload would
					// only reload the blank page.
					if (this.currentUrl != null)
					{
						this.webView.loadUrl(this.currentUrl);
					}
					else
					{
						this.webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The back key walks WebView history first and leaves the activity only when there is no
		// page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack())
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		ContentAds.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Slot.CONTENT);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	/**
	 * Calls a no-argument WebView method by name through reflection. A missing method or any
	 * failure inside it is ignored, and a null WebView after a renderer crash makes this a no-op.
	 */
	private void invokeWebViewMethod(final String method)
	{
		if (this.webView != null)
		{
			try
			{
				final Method webViewMethod = WebView.class.getMethod(method);
				webViewMethod.invoke(this.webView);
			}
			catch (final NoSuchMethodException e)
			{
			}
			catch (final IllegalAccessException e)
			{
			}
			catch (final InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Handles only request code 1 while a prompt is pending. The prompt is granted only if the
		// results are non-empty and every entry is granted, so an empty result, as from an
		// interrupted request, counts as a denial.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null)
		{
			boolean permissionGranted = false;
			if (grantResults.length > 0)
			{
				permissionGranted = true;
				for (final int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						permissionGranted = false;
						break;
					}
				}
			}
			this.geoCallback.invoke(this.geoOrigin, permissionGranted, false);
			// Cleared so that a later result cannot answer the same prompt twice.
			this.geoCallback = null;
			this.geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.webView != null)
		{
			// Pairs with restoreState in onCreate, which is used when no page extra is given.
			this.webView.saveState(outState);
		}
	}

	final class ChromeClient extends WebChromeClient
	{
		/**
		 * For example, an estimated size of 5 MB yields a 10 MB quota, whatever the current quota
		 * is.
		 */
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
			final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
		{
			// Give the app double the estimated database size
			final long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback)
		{
			if (Website760380.this.geolocationEnabled)
			{
				// Both permissions must already be held to answer at once; otherwise the prompt
				// stays pending until the user decides.
				if (ContextCompat.checkSelfPermission(Website760380.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website760380.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Permission is granted
					geoCallback.invoke(origin, true, false);
				}
				else
				{
					// Save the callback for later if permissions are asked
					Website760380.this.geoCallback = geoCallback;
					Website760380.this.geoOrigin = origin;
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website760380.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website760380.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						final String message = Website760380.this.getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Show the permissions prompt
										ActivityCompat.requestPermissions(Website760380.this, Website760380.permissionList, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Invoke the callback with a false result
										Website760380.this.geoCallback.invoke(Website760380.this.geoOrigin, false, false);
										break;
								}
							}
						};

						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Invoke the callback with a false result
								Website760380.this.geoCallback.invoke(Website760380.this.geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Website760380.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					}
					else
					{
						// Show the permissions prompt
						ActivityCompat.requestPermissions(Website760380.this, Website760380.permissionList, 1);
					}
				}
			}
			else
			{
				geoCallback.invoke(origin, false, false);
			}
		}
	}

	final class UrlWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client handled or handed off. When the WebView is sent to about:blank,
		 * it decides whether to repeat a hand-off or reload.
		 */
		String lastUrl = "";

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlString)
		{
			// A null or empty URL is recorded, and the WebView is kept from loading it.
			if (urlString == null || urlString.equals(""))
			{
				this.lastUrl = urlString;
				return true;
			}
			return this.handleUrl(view, Uri.parse(urlString));
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			// The API 24+ callback shares the same routing as the string-based one.
			return this.handleUrl(view, request.getUrl());
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
		{
			// The crashed WebView is destroyed and its field nulled, so the null checks elsewhere
			// skip it. Returning true reports the crash as handled.
			if (Website760380.this.webView != null)
			{
				Website760380.this.webView.destroy();
				Website760380.this.webView = null;
			}
			return true;
		}

		/**
		 * lastUrl is recorded before the attempt, so it is set even when no app can take the
		 * intent. An errorMessageId of 0 suppresses the toast, and the boolean result is not used
		 * by handleUrl.
		 */
		private boolean launchIntentOrToast(final String action, final Uri uri, final int errorMessageId)
		{
			this.lastUrl = uri.toString();
			try
			{
				final Intent intent = new Intent(action, uri);
				Website760380.this.startActivity(intent);
				return true;
			}
			catch (final Exception e)
			{
				if (errorMessageId != 0)
				{
					Toast.makeText(Website760380.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean openWithIntent(final Uri uri, final String scheme)
		{
			this.lastUrl = uri.toString();
			try
			{
				final Intent intent = ExternalLinks.createIntent(uri, scheme);
				Website760380.this.startActivity(intent);
				return true;
			}
			catch (final Exception e)
			{
				Toast.makeText(Website760380.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself, either because it was handed
		 * off or because another load replaced it, and false to let the WebView load it. Branches
		 * are tried in order: links accepted by isWebLink, then the fixed schemes, then the
		 * external-handler fallback, and finally the asset and about:blank special cases.
		 */
		private boolean handleUrl(final WebView view, final Uri uri)
		{
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			// Links accepted by isWebLink are never loaded in the WebView; a failed hand-off only
			// shows a toast.
			if (LinkUtils.isWebLink(uri))
			{
				if(!ExternalLinks.tryOpen(Website760380.this, uri))
				{
					Toast.makeText(Website760380.this.getApplicationContext(),
						Website760380.this.getString(R.string.failed_to_open_url, LinkUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in and does not place a
				// call.
				this.launchIntentOrToast(Intent.ACTION_DIAL, UriEncoder.encode(LinkUtils.cleanUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if ((!Website760380.this.useExternalHandler) && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				final Uri smsUri = UriEncoder.encode(uri, 5432);
				this.openWithIntent(smsUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				this.launchIntentOrToast(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				this.launchIntentOrToast(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				this.launchIntentOrToast(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				this.launchIntentOrToast(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else
			{
				// With the external handler on, URIs accepted by shouldLoadInWebView stay in the
				// WebView. Others are encoded with encodeNested and sent out, and a missing app
				// only shows a toast.
				if (Website760380.this.useExternalHandler)
				{
					String bracketUrlString = null;
					Uri bracketUri = null;
					try
					{
						// Such URIs are left to the WebView itself
						if (LinkUtils.shouldLoadInWebView(uri))
						{
							this.lastUrl = urlString;
							return false;
						}

						bracketUri = UriEncoder.encodeNested(uri);
						bracketUrlString = bracketUri.toString();
						try
						{
							ExternalLinks.openUrl(view.getContext(), bracketUrlString);
						}
						catch (final ActivityNotFoundException e)
						{
							Toast.makeText(Website760380.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = bracketUrlString;
						return true;
					}
					catch (final Exception e)
					{
						// Which toast is shown depends on how far handling got. Once the encoded
						// URI exists it is recorded and reported, and otherwise the original is.
						if (LinkUtils.shouldLoadInWebView(uri))
						{
							Toast.makeText(Website760380.this.getApplicationContext(),
								Website760380.this.getString(R.string.failed_to_open_url, LinkUtils.formatForDisplay(LinkUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						}
						else if (bracketUri != null)
						{
							Toast.makeText(Website760380.this.getApplicationContext(),
								Website760380.this.getString(R.string.failed_to_open_url, LinkUtils.toDisplayString(bracketUri)), Toast.LENGTH_SHORT).show();
							this.lastUrl = bracketUrlString;
							return true;
						}
						else
						{
							Toast.makeText(Website760380.this.getApplicationContext(),
								Website760380.this.getString(R.string.failed_to_open_url, LinkUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = urlString;
						return true;
					}
				}
			}

			// This asset directory URL is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}

			// about:blank never loads as a navigation. If the last URL used a hand-off scheme, the
			// hand-off is repeated; for example, after a tel: link the dialer is opened again.
			// Otherwise the last URL is reloaded.
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				final Uri lastLoadedUri = Uri.parse(this.lastUrl);
				boolean takeOutOfView = false;
				if (lastLoadedUri != null)
				{
					final String lastLoadedScheme = lastLoadedUri.getScheme();
					if ("mivorio".equals(lastLoadedScheme) ||
						"tel".equals(lastLoadedScheme) ||
						"mailto".equals(lastLoadedScheme) ||
						"geo".equals(lastLoadedScheme) ||
						"market".equals(lastLoadedScheme) ||
						"vnd.youtube".equals(lastLoadedScheme) ||
						"sms".equals(lastLoadedScheme) ||
						"smsto".equals(lastLoadedScheme))
					{
						takeOutOfView = true;
					}
				}

				if (takeOutOfView)
				{
					this.handleUrl(view, lastLoadedUri);
				}
				else
				{
					view.loadUrl(this.lastUrl);
				}
				return true;
			}

			// Everything else loads in the WebView and is remembered as the last URL.
			this.lastUrl = urlString;
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			// Both the legacy and the API 24+ error callbacks end up in showOfflineError.
			showOfflineError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
		{
			error.getErrorCode();
			this.showOfflineError(view, request.getUrl().toString());
		}

		private void showOfflineError(final WebView view, final String failingUrl)
		{
			// Errors for sub-resources or earlier pages are ignored; only a failure of the page in
			// currentUrl is handled.
			if (Website760380.this.currentUrl == null || !Website760380.this.currentUrl.equals(failingUrl))
				return;

			// Loading about:blank replaces the error page without changing currentUrl.
			// onPageFinished then clears history so Back cannot return to it.
			view.loadUrl("about:blank");

			// The dialog is only built while the activity is in the foreground and not finishing.
			if (Website760380.this.resumed && !isFinishing())
			{
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website760380.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						if(Website760380.this.currentUrl != null)
						{
							view.loadUrl(Website760380.this.currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			// about:blank is excluded so that blanking after an error keeps the failed URL
			// available for Retry and refresh.
			if (!url.equals("about:blank"))
			{
				Website760380.this.currentUrl = url;
			}

			Website760380.this.loading = true;
			Website760380.this.updateRefreshItem();
		}

		@Override
		public void onPageFinished(final WebView view, final String url)
		{
			Website760380.this.loading = false;
			if (Website760380.this.refreshMenuItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(Website760380.this.refreshMenuItem);
			}

			// Cookies are flushed after every finished page, and the sync manager created in
			// onCreate is required here.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(final WebView view, final String url)
		{
		}
	}
}
