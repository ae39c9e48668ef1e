/*
 * Full-screen activity that shows the address from the data_url intent extra in a WebView with
 * JavaScript enabled. On Back it opens WelcomeActivity and finishes itself.
 */
package cn.veldera.player.simple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FullScreenWVActivity extends Activity {

    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags keep the screen on, make the window fullscreen and keep the soft
        // keyboard hidden. They are set before setContentView so the first layout already uses
        // them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_full_screen_wv);
        //添加webview部分
         String targetUrl = getIntent().getStringExtra("data_url");
         // targetUrl is null when the launching intent has no data_url extra.
         webView = findViewById(R.id.h5webview);
         WebSettings webSettings = webView.getSettings();
         webSettings.setJavaScriptEnabled(true);
         webSettings.setAllowFileAccess(true);
         webView.loadUrl(targetUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts WelcomeActivity and finishes this activity, and the key event is then still
        // passed on to the default handler.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            Intent intent = new Intent(FullScreenWVActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
