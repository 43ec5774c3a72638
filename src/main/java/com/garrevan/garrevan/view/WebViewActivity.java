/*
 * Displays one web page chosen by the caller through the "url" and "title" extras. processLogic
 * places the title bar under the status bar with ImmersionBar, sets the title, and loads the page
 * in the WebView. The back image always closes the screen rather than stepping back through the
 * page history.
 */
package com.garrevan.garrevan.view;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrevan.baseapp.R;
import com.gyf.immersionbar.ImmersionBar;

/**
 * Shows the page of the extra "url" under the title of the extra "title"; back closes.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        webView = findViewById(R.id.web_view);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void processLogic() {
        ImmersionBar.setTitleBar(this, findViewById(R.id.top));
        titleText.setText(getIntent().getStringExtra("title"));
        // A plain WebViewClient keeps links tapped in the page inside this WebView instead of
        // handing them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
