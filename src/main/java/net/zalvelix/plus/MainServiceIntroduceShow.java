package net.zalvelix.plus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class MainServiceIntroduceShow extends Activity {
    Button backButton;
    String serviceUrl = null;
    WebView webView = null;

    protected void onCreate(Bundle bundle) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.main_service_introduce_show);
        Bundle extras = getIntent().getExtras();
        // The default page, a setting (system property "zalvelix.service", this machine by default), is
        // used only when the intent has no extras at all. Extras without "serviceURL" give null.
        this.serviceUrl = extras != null ? extras.getString("serviceURL") : System.getProperty("zalvelix.service", "http://127.0.0.1/");
        this.webView = (WebView) findViewById(R.id.main_webview);
        this.backButton = (Button) findViewById(R.id.btn_back);
        this.backButton.getResources().getString(R.string.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainServiceIntroduceShow.this.finish();
            }
        });
        // With a plain WebViewClient, links open inside this WebView instead of an outside
        // browser.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.loadUrl(this.serviceUrl);
    }
}
