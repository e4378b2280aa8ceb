/*
 * Shows an HTML table passed in the "table" intent extra inside a WebView, with the optional
 * "name" extra as the toolbar subtitle. The fragment is wrapped in a full HTML page whose CSS text
 * and border colours follow dark or light mode. The page is run through ContentDecoder,
 * Base64-encoded and loaded. When there are no extras or no table, the activity finishes at once.
 */
package com.lorvavo.alrara.ui.wilma.activities.others;

import account.AccountRepository;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;

import app.base.SignInActivity2;
import html.ContentDecoder;
import app.chat.ThemeUtils;

public class TableViewer extends SignInActivity2 {

    private AccountRepository storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_tableviewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        Intent i = getIntent();

        if (i.getExtras() != null) {
            String html = i.getStringExtra("table");
            if (i.hasExtra("name"))
                toolbar.setSubtitle(i.getStringExtra("name"));

            if (html != null) {
                // Dark mode gets white text and borders plus its own link colour; light mode sets
                // only black text and borders.
                if (ThemeUtils.isDarkMode(this)) {
                    html = "<html><head><style type=\"text/css\">body{color: #fff;}\ntd {white-space:nowrap; border:1px solid white; color: #fff;}\ntable {border:1px solid white; color: #fff;}\n a {color:#f8c90f; text-decoration:none}\n </style></head><body>" + html + "</body></html>";
                } else
                    html = "<html><head><style type=\"text/css\">body{color: #000;}\ntd {white-space:nowrap; border:1px solid black; color: #000;}\ntable {border:1px solid black; color: #000;}\n</style></head><body>" + html + "</body></html>";
                // getBytes uses the platform default charset; passing "base64" to loadData keeps
                // characters such as # and % in the page from being read as URL syntax.
                String encodedHtml = Base64.encodeToString(ContentDecoder.decode(html).getText().getBytes(), Base64.DEFAULT);
                WebView mWebView = findViewById(R.id.webview);
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                // A transparent background lets the activity's themed background show behind the
                // table.
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                mWebView.loadData(encodedHtml, "text/html", "base64");
                // Returning here is the only path that skips the finish() below.
                return;
            }
        }
        finish();
    }
}
