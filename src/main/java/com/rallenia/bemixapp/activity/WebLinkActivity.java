/*
 * Shows a web page inside the app. The launching intent supplies the URL and a heading, and a
 * loading dialog appears before loading and is hidden when page content first becomes visible or
 * an error is reported. Links tapped inside the page load in the same WebView instead of leaving
 * the app.
 */
package com.rallenia.bemixapp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;

public class WebLinkActivity extends BaseActivity {
    private TextView tv_heading;
    private WebView webview;
    private String linkUrl = "", title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weblink);

        linkUrl = getIntent().getStringExtra("linkUrl");
        title = getIntent().getStringExtra("title");

        initViews();
    }

    public void initViews() {
        $(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_heading = $(R.id.tv_heading);
        webview = $(R.id.webview);

        tv_heading.setText(title);
        mDialog = GlobalData.ShowLoading(this);
        // JavaScript is enabled for the page; LOAD_CACHE_ELSE_NETWORK uses a cached copy even if
        // it has expired and goes to the network only when nothing is cached.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.setWebViewClient(new WebViewClientManager());
        webview.loadUrl(linkUrl);
    }

    @Override
    public void onBackPressed() {
        // Only calls super, so Back closes the screen rather than stepping back through the
        // WebView's history.
        super.onBackPressed();
    }

    class WebViewClientManager extends WebViewClient {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Content first becoming visible ends the loading dialog, so the user can see the page
            // before all resources finish loading.
            GlobalData.HideDialog(mDialog);
            LogUtil.e("TAG", "onPageCommitVisible: ");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.e("TAG", "onPageStarted: ");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.e("TAG", "onPageFinished: ");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload is reported for failures on any resource the page loads, so even a
            // failed subresource hides the dialog.
            super.onReceivedError(view, request, error);
            LogUtil.e("TAG", "onReceivedError: ");
            GlobalData.HideDialog(mDialog);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps each navigation inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
