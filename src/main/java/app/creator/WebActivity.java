/*
 * Hosts a full-screen WebView that loads the URL passed in the "jx" intent extra and sets up
 * browser behaviour around it. The chrome client turns JavaScript alerts into toasts. While a page
 * shows a custom view such as full-screen video, it swaps the WebView for videoContainer and flips
 * the orientation on entry and on exit. The view client answers requests matching fixed URL
 * substrings with an empty response, and it hands links that are not HTTP to other apps through
 * shouldOverrideUrlLoadingByApp. Back presses walk the page history first, and onDestroy takes the
 * WebView apart before the activity finishes.
 */
package app.creator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.net.URISyntaxException;

public class WebActivity extends Activity {

    private WebView webView;
    //是否存在视频
    private FrameLayout videoContainer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it applies when the layout is inflated.
        // When isDiyTheme is set, or setTheme throws, the activity keeps its default theme.
        if (!MainActivity.isDiyTheme) {
            try {
                if (MainActivity.isDayMode) {
                    setTheme(R.style.WhiteTheme);
                } else {
                    setTheme(R.style.DarkTheme);
                }
            } catch (Throwable throwable) {}
        }
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.browser);

        webView = findViewById(R.id.webView);

            // videoContainer receives the page's custom view in onShowCustomView and is emptied in
            // onHideCustomView; it and webView are shown one at a time.
            videoContainer = findViewById(R.id.videoContainer);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //去除滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        //去除默认缩放界面
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        //开启dom缓存以及javascript
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport, the page is laid out at its declared viewport width and
        // then zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

            // Saved in onShowCustomView and called in onHideCustomView so the WebView learns its
            // custom view was dismissed; it is null until a custom view has been shown.
            CustomViewCallback mCallBack;

            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Keeps the screen on and hides the status bar while the custom view is up;
                // onHideCustomView reverses both.
                WebActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WebActivity.this.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullScreen();
                webView.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.addView(view);
                mCallBack = callback;
                super.onShowCustomView(view, callback);
            }

            public void onHideCustomView() {
                WebActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // setFlags with value 0 and mask FLAG_FULLSCREEN clears only the full-screen bit
                // and leaves the other window flags as they are.
                WebActivity.this.getWindow().setFlags(0,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullScreen();

                if (mCallBack != null) {
                    mCallBack.onCustomViewHidden();
                }
                webView.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
                // Dropping the custom view leaves the container empty for the next
                // onShowCustomView.
                videoContainer.removeAllViews();
                super.onHideCustomView();
            }

            // Flips the requested orientation based on the current configuration: portrait goes to
            // landscape, anything else to portrait. Show and hide both call it, so a video opened
            // in portrait plays in landscape and returns to portrait when closed.
            private void fullScreen() {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    WebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    WebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A request whose URL contains any of the three fixed substrings gets an empty
                    // response with null MIME type, encoding and data, so that resource is not
                    // loaded. Every other request gets the default handling.
                    if (request.getUrl().toString().contains("woozoo") || request.getUrl().toString().contains("cnzz") || request.getUrl().toString().contains("googlesyndication")) {
                        return new WebResourceResponse(null, null, null);
                    } else {
                        return super.shouldInterceptRequest(view, request);
                    }
                } else {
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links without an http: or https: prefix are never loaded in the WebView.
                // Returning true cancels the navigation whether or not an app took it, and the
                // toast appears only when shouldOverrideUrlLoadingByApp launched one.
                if (!request.getUrl().toString().startsWith("http:") && !request.getUrl().toString().startsWith("https:")) {
                    if (shouldOverrideUrlLoadingByApp(request)) {
                        Toast.makeText(WebActivity.this, "Jump to external app", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
        });

        // Downloads are not saved here: the URL goes to whichever app handles ACTION_VIEW for it,
        // with a toast when no such app exists.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Uri uri = Uri.parse(url);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                ToastUtils.tipToast(getApplicationContext(), "没有可打开此下载的应用");
            }
        });

        // Without the "jx" extra nothing is loaded and the WebView stays blank.
        String jxUrl = getIntent().getStringExtra("jx");
        if (jxUrl != null) {
            webView.loadUrl(jxUrl);
        }else {
            ToastUtils.tipToast(getApplicationContext(), "未传入参数");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves one page back in the WebView history while there is one; otherwise the
        // default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Replaces the page with an empty document and clears history. The WebView is then
            // detached from its parent before destroy, and the field is nulled so the check above
            // skips later calls.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Turns the link into an Intent with URI_INTENT_SCHEME parsing, so "intent:" URIs become the
     * intent they describe and other schemes become ACTION_VIEW on that data. Clearing the
     * component and selector, stripping the URI-grant flags and adding CATEGORY_BROWSABLE means
     * the link cannot name a target component or carry URI permissions. Returns true only when
     * startActivity succeeds; a parse error or a missing app gives false.
     */
    private boolean shouldOverrideUrlLoadingByApp(WebResourceRequest request) {
        // The caller passes only links that are not http(s), so this check additionally returns
        // false for ftp-prefixed links without launching anything.
        if (!request.getUrl().toString().startsWith("http") && !request.getUrl().toString().startsWith("https") && !request.getUrl().toString().startsWith("ftp")) {
            try {
                Intent i = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                startActivity(i);
                return true;
            } catch (ActivityNotFoundException | URISyntaxException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
