/*
 * Loads a caller-named web page in a WebView, after routing its address through AppConfig and
 * adding the user id as a query parameter. Plain http or https GET requests from the page are
 * fetched through NetworkUtils and handed back to the WebView with status, content type and
 * headers; anything that fails falls back to the WebView's own loading. A load error, or a
 * finished page whose host differs from the requested one, shows a message dialog. Leaving by back
 * or by the toolbar up button returns result code 6 with the small-card tag and item type the
 * caller passed in.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.NetworkUtils;

import app.data.FileHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActivityWebPage extends AppCompatActivity {

    private WebView webView;
    private String url;
    private String title;

    /**
     * Passed in by the caller and echoed back unchanged by returnResult.
     */
    private String smallCardTag;
    private int smallCardItemType;

    /**
     * Reads the charset from the second ';' segment of a Content-Type value, so "text/html;
     * charset=utf-8" gives "utf-8". A null value, a value without ';', or a second segment without
     * '=' gives null. Only the second segment is ever read.
     */
    private String getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }

        String[] csStr = contentType.split(";");

        if (csStr.length <= 1) {
            return null;
        }

        String cs = csStr[1];
        if (!cs.contains("=")) {
            return null;
        }

        return cs.substring(cs.indexOf("=") + 1);
    }

    /**
     * Returns everything before the first ';' unchanged, so "text/html; charset=utf-8" gives
     * "text/html". A null value gives null, and an empty value gives "", which the caller treats
     * as missing.
     */
    private String getMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }

        String[] csStr = contentType.split(";");
        return csStr[0];
    }

    private void initWebView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The client must be set before loadUrl below so that the first page already passes
        // through these callbacks.
        webView = (WebView) findViewById(R.id.webPage_WebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Here url is the finished page's address; the field holding the requested address
                // is reached through ActivityWebPage.this because the parameter hides it. A
                // redirect to another host therefore shows the dialog, while another path on the
                // same host does not.
                String loadedUrlHost = Uri.parse(url).getHost();
                String parsedUrlHost = Uri.parse(ActivityWebPage.this.url).getHost();
                if (!TextUtils.equals(loadedUrlHost, parsedUrlHost)) {
                    FileHelper.showMessageDialog("网页访问被干扰，请稍后重试", "", true, ActivityWebPage.this);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                FileHelper.showMessageDialog("网页加载失败，请稍后重试", "", true, ActivityWebPage.this);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme().trim();
                String method = request.getMethod();
                String urlStr = request.getUrl().toString();
                // Despite the name, any GET over http or https counts, page loads and images
                // included. Other methods and schemes go straight to the default handling.
                boolean isAjax = (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                        && method.equalsIgnoreCase("get");
                if (isAjax) {
                    HttpURLConnection con = null;
                    try {
                        // A null connection means none could be opened, and the default handling
                        // takes over.
                        con = NetworkUtils.openConnection2(urlStr);
                        if (con == null) {
                            return super.shouldInterceptRequest(view, request);
                        }
                        String contentType = con.getContentType();
                        String mime = getMimeType(contentType);
                        String charset = getCharset(contentType);
                        int statusCode = con.getResponseCode();
                        String reasonPhase = con.getResponseMessage();
                        Set<String> headerFieldNames = con.getHeaderFields().keySet();

                        // Without a MIME type no WebResourceResponse can be built, so the
                        // connection is closed and the WebView loads the URL itself.
                        if (TextUtils.isEmpty(mime)) {
                            con.disconnect();
                            return super.shouldInterceptRequest(view, request);
                        }

                        // The connection stays open on this path because the WebView still has to
                        // read this stream, and disconnecting would cut it off.
                        // setStatusCodeAndReasonPhrase rejects a code outside 100-599 or an empty
                        // reason phrase with IllegalArgumentException, which lands in the catch
                        // below.
                        WebResourceResponse response = new WebResourceResponse(mime, charset, con.getInputStream());
                        response.setStatusCodeAndReasonPhrase(statusCode, reasonPhase);
                        Map<String,String> headers = new HashMap<>();
                        // Each header name maps to getHeaderField, which gives only the last value
                        // when a name repeats.
                        for (String field : headerFieldNames) {
                            headers.put(field, con.getHeaderField(field));
                        }
                        response.setResponseHeaders(headers);
                        return response;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Reached only after an exception. The connection is closed and the request
                    // falls back to the WebView's own loading, since the default implementation
                    // returns null.
                    if (con != null) {
                        con.disconnect();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

        });

        // JavaScript and DOM storage are turned on only when there is a URL to load; onCreate has
        // already closed the screen when the caller gave none.
        if (!TextUtils.isEmpty(url)) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(url);
        }
    }

    /**
     * Must run before the screen finishes, or the caller does not receive this result.
     */
    protected void returnResult() {
        Intent data = new Intent();
        data.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", smallCardItemType);
        data.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
        setResult(6, data);
    }

    @Override
    public void onBackPressed() {
        returnResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        Intent intentCaller = getIntent();
        url = intentCaller.getStringExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL");
        // Without an address the screen closes at once and initWebView never runs, which leaves
        // webView null for onDestroy.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        // Every server host the app names goes through the app's one host setting.
        url = AppConfig.url(url);
        String userId = String.valueOf(SyncManagerHolder.getInstance().getUserId());
        url = Uri.parse(url).buildUpon().appendQueryParameter("user_id", userId).build().toString();
        title = intentCaller.getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");

        smallCardTag = intentCaller.getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        // Defaults to 0 when the caller gives no item type.
        smallCardItemType = intentCaller.getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0);

        initWebView();
    }

    @Override
    protected void onDestroy() {
        // webView is null when onCreate finished early. Child views are removed before destroy,
        // and both happen before super.onDestroy.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button returns the same result as back before finishing.
                returnResult();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
