/*
 * Shows the home screen once the casting service is running. It fills the player, network and
 * version labels from the launching intent, and shows the screen code and presentation URL
 * reported by MYOUPlayer. A worker thread fetches a remote JSON config that feeds the image wall
 * and a second QR image. QR and text sizes are derived from measured layout sizes when the window
 * gains focus, because views have no size during onCreate. A cfg_version table in the main
 * database keeps the last config version, so Glide's disk cache is cleared only when that version
 * changes.
 */
package cn.veldera.player.simple;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.player.simple.toolkit.DpsCommonDialog;
import cn.veldera.player.simple.toolkit.DpsSQLiteKit;
import cn.veldera.player.simple.toolkit.QRKit;
import cn.veldera.player.simple.widget.DpsImage;
import cn.veldera.player.simple.widget.DpsWall;

import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private ImageView qrImageView;//二维码
    TextView tvPlayer;//Player名
    TextView tvWifi;
    TextView tvPresentationUrl;
    TextView tvCastCode;
    TextView tvVersion;
    TextView tvCompany;
    TextView tvWxQr;
    DpsWall dpsWall;
    DpsImage dpsWXQrImage;

    /**
     * Set once a QR bitmap has been built, so later focus changes skip building it again.
     */
    boolean qrSuccess = false;

    private LinearLayout bgLayout = null;//背景布局;
    private LinearLayout topLayout = null;//头部布局;
    private TextView tipText = null;//tip文字;
    private TextView beiAnText = null;//备案文字;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //keep screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be inflated before bindView looks up its views.
        setContentView(R.layout.activity_main);
        // view
        bindView();
        // bind cast screen code
        MYOUPlayer.of(this).GetScreenCode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(screenCode -> tvCastCode.setText(screenCode));

        // presentation url
        String pushPresentation = MYOUPlayer.of(this).GetPresentationUrl();
        // This is set directly on the UI thread. The screen code above instead arrives through an
        // observable and is switched to the main thread before it touches its view.
        tvPresentationUrl.setText(pushPresentation);
        // start wall
        getWallPageCfg();
    }

    /**
     * Layout work waits for window focus because getHeight and getWidth return real sizes only
     * after layout. It runs again each time focus is regained, though the QR bitmap is built only
     * once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            adaptationUI();
        }
    }

    /**
     * Looks up the views and fills the labels that come from the launching intent. A missing extra
     * shows as "null" after its prefix, because getStringExtra returns null and string
     * concatenation prints it.
     */
    private void bindView() {
        qrImageView = findViewById(R.id.iv_qrcode);
        tvPlayer = findViewById(R.id.tv_name);
        tvWifi = findViewById(R.id.tv_wifi);
        tvPresentationUrl = findViewById(R.id.tv_mac);
        tvCastCode = findViewById(R.id.tv_cast_code);
        tvVersion = findViewById(R.id.tv_version);
        tvCompany = findViewById(R.id.tv_company);
        tvWxQr = findViewById(R.id.tv_wx_qr);
        dpsWall = findViewById(R.id.dpsWall);
        dpsWXQrImage = findViewById(R.id.wx_qr_image);

        Intent intent = getIntent();
        String pName = intent.getStringExtra("playerName");
        String wName = intent.getStringExtra("wifiName");

        tvPlayer.setText("TV: " + pName);
        tvWifi.setText("WIFI: " + wName);

        String ver = "v " + new AppInfo(getApplicationContext()).getVersion();
        tvVersion.setText(ver);

        bgLayout = findViewById(R.id.bg_layout_linear);
        topLayout = findViewById(R.id.top_layout_linear);
        tipText = findViewById(R.id.tip_tv);
        beiAnText = findViewById(R.id.tv_beian);
    }

    /**
     * Does nothing until the player reports startup. The top layout height is split into fifths:
     * three for the QR image and one as a margin. For a 500 px top layout, baseHeight is 300 and
     * baseMargin is 100, split into topMargin 50 and bottomMargin 50. The QR image then gets a top
     * margin of 150 and a right margin of 50.
     */
    private void adaptationUI() {
        if (!MYOUPlayer.of(this).IsStartUp()) return;

        int baseHeight = topLayout.getHeight() * 3 / 5;
        int baseMargin = topLayout.getHeight() / 5;

        int topMargin = baseMargin / 2;
        int bottomMargin = baseMargin - topMargin;

        // Caps the QR bitmap at 300 px, so any taller layout still gets a 300 px code.
        int maxQrSize = baseHeight > 300 ? 300 : baseHeight;
        buildQRcode(MYOUPlayer.of(this).GetQrUrl(), maxQrSize);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qrParams.setMargins(0, baseMargin + topMargin, bottomMargin, 5);
        qrImageView.setLayoutParams(qrParams);


        //adapt tip margin
        LinearLayout.LayoutParams paramsTip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTip.setMargins(0, 0, 0, bottomMargin / 2);
        tipText.setLayoutParams(paramsTip);

        int baseTextSize;
        int layoutWidth = bgLayout.getWidth();

        // Width bands map to a base size in pixels. For example, a 1920 px wide layout exceeds
        // 1900 and gets 22, and a 1024 px one falls in the 1280 band and gets 14.
        if (layoutWidth <= 320) {
            baseTextSize = 4;
        } else if (layoutWidth <= 480) {
            baseTextSize = 8;
        } else if (layoutWidth <= 640) {
            baseTextSize = 10;
        } else if (layoutWidth <= 960) {
            baseTextSize = 12;
        } else if (layoutWidth <= 1280) {
            baseTextSize = 14;
        } else if (layoutWidth <= 1600) {
            baseTextSize = 18;
        } else if (layoutWidth <= 1900) {
            baseTextSize = 20;
        } else {
            baseTextSize = 22;
        }
        // Only bases of 8 or more shrink by 3. The smallest band keeps 4 instead of dropping to 1,
        // and a 1920 px layout gets tiny text of 19.
        int tinyTextSize = baseTextSize >= 8 ? baseTextSize - 3 : baseTextSize;

        // Sizes are set in raw pixels, so they follow the measured layout width rather than the
        // screen density.
        tvPlayer.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize + 5);
        tvWifi.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize + 3);
        tvCastCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize + 8);
        tvPresentationUrl.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize + 8);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize + 5);
        beiAnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinyTextSize);
        tvCompany.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinyTextSize);
        tvWxQr.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, tinyTextSize);
    }

    @Override
    protected void onDestroy() {
        // closeSdk acts only when the player reports startup. In that case it also schedules the
        // whole process to exit.
        closeSdk();
        super.onDestroy();
    }


    /**
     * The bitmap is built on the calling thread, and only setImageBitmap is posted to the UI
     * thread. A null bitmap leaves qrSuccess false, so the next focus gain tries again. Once it is
     * set, later calls are ignored, even with a different size.
     */
    private void buildQRcode(String url, int size) {
        if (!qrSuccess) {
            final QRKit qrKit = new QRKit();
            final Bitmap bitmap = qrKit.BuildQRCode(url, size, size);
            if (bitmap != null) {
                qrSuccess = true;
                runOnUiThread(() -> qrImageView.setImageBitmap(bitmap));
            }
        }
    }

    /**
     * Keeps one row (id 1) in cfg_version holding the last seen config version. If no row exists,
     * curVersion stays -1, so the first run counts as a change. On a change, Glide's disk cache is
     * cleared on its own thread, since clearDiskCache blocks, and then the row is replaced. For
     * example, stored 3 and new 4 clears the cache and stores 4, while stored 4 and new 4 does
     * nothing. Errors are only printed, and the database is closed in every case.
     */
    private void doCfgVersion(int newVersion) {
        SQLiteDatabase db = null;
        try {
            db = this.openOrCreateDatabase(DpsSQLiteKit.MainDBName, MODE_PRIVATE, null);
            String createTableSql = "CREATE TABLE IF NOT EXISTS cfg_version (id INTEGER PRIMARY KEY, version INTEGER)";
            db.execSQL(createTableSql);
            Cursor cursor = db.rawQuery("SELECT version FROM cfg_version WHERE id=1", null);
            int curVersion = -1;
            if (cursor.moveToFirst()) {
                curVersion = cursor.getInt(0);
            }
            cursor.close();

            if (curVersion != newVersion) {
                //clear glide cache
                new Thread(() -> Glide.get(getApplicationContext()).clearDiskCache()).start();

                // Delete then insert writes the id-1 row whether or not it existed before.
                db.execSQL("DELETE FROM cfg_version WHERE id=1");
                String insertSQL = "INSERT INTO cfg_version (id, version) VALUES (1, ?)";
                db.execSQL(insertSQL, new Object[]{newVersion});
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Runs entirely on a new thread. It downloads the JSON, joins its lines without separators and
     * parses it. A missing key throws JSONException. Network, URL and JSON errors are only
     * printed, which leaves the wall and QR image unconfigured and skips the version check.
     */
    private void getWallPageCfg() {
        new Thread(() -> {
            try {
                URL url = new URL("http://files.example/simple/324/wallpage.json");
                URLConnection urlConnection = url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer cfgString = new StringBuffer();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    cfgString.append(line);
                }
                bufferedReader.close();
                inputStream.close();

                //parse cfg
                JSONObject jsonObject = new JSONObject(cfgString.toString());
                // The config gives seconds; for example, duration 5 becomes 5000 ms for the wall
                // interval.
                int duration = jsonObject.getInt("duration") * 1000; //s to ms
                int version = jsonObject.getInt("version");
                JSONArray jsonArray = jsonObject.getJSONArray("imgSrc");
                String wxQrCodeUrl = jsonObject.getString("qrcode");
                int len = jsonArray.length();
                List<String> imgUrls = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    String imgUrl = jsonArray.getString(i);
                    imgUrls.add(imgUrl);
                }

                // View updates are posted to the UI thread. The version check that follows stays
                // on this worker thread, keeping database and cache work off the UI thread.
                runOnUiThread(() -> {
                    dpsWall.setImageUrls(imgUrls);
                    dpsWall.setInterval(duration);
                    dpsWXQrImage.setImageUrl(wxQrCodeUrl);
                });

                //check cfg version
                doCfgVersion(version);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * While the player is running, Back asks for confirmation; otherwise it just finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (MYOUPlayer.of(this).IsStartUp()) {
            showExitConfirmationDialog();
        } else {
            finish();
        }
    }


    /**
     * 判断keyevent是不是tv遥控器发出的
     */
    private boolean isTvRemote(KeyEvent event) {
        // The source is a bit mask, and each test needs all bits of that class constant. A source
        // that also carries other bits still matches.
        int eventSource = event.getSource();
        if ((eventSource & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                || (eventSource & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (eventSource & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            return true;
        }
        return false;
    }

    /**
     * On confirm, the buttons are hidden and the message switches to a closing notice. closeSdk is
     * then posted 100 ms later on the dialog's decor view, so the redrawn dialog can appear first.
     * Cancel only dismisses the dialog.
     */
    private void showExitConfirmationDialog() {
        final DpsCommonDialog dialog = new DpsCommonDialog(this);
        dialog.setTitle("").setMessage("\n确定要退出吗?\n").setSingle(false).setPositive("确定").setNegtive("取消");
        dialog.setOnClickBottomListener(new DpsCommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.HideBtns();
                dialog.setMessage("\n正在关闭中...\n");
                dialog.refreshView();
                dialog.getWindow().getDecorView().postDelayed(() -> closeSdk(), 100);
            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getPositiveButton().requestFocus();
        fixDialogWidthAndHeight(dialog, 360, 690);
    }

    /**
     * Closes the player, then a separate thread waits 300 ms and calls System.exit(0), which ends
     * the whole process. If the player never started, nothing happens. An interrupt during the
     * wait skips the exit.
     */
    private void closeSdk() {
        if (MYOUPlayer.of(this).IsStartUp()) {
            MYOUPlayer.of(this).Close();
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    System.exit(0);
                } catch (InterruptedException e) {
                }
            }).start();
        }
    }



    /**
     * Converts width from dp to pixels as width × densityDpi / 160. At 320 dpi, 360 becomes 720
     * px. Only the window width attribute is written.
     */
    public void fixDialogWidthAndHeight(Dialog dialog, int width, int height) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenDensity = metrics.densityDpi;
        WindowManager.LayoutParams dialogWindowAttr = dialog.getWindow().getAttributes();
        dialogWindowAttr.width = width * screenDensity / DisplayMetrics.DENSITY_DEFAULT;
        dialog.getWindow().setAttributes(dialogWindowAttr);
    }
}
