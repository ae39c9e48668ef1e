/*
 * Splash screen that holds back the casting service until a one-time agreement dialog is accepted.
 * onCreate reads the stored app version code from the local database. If that code is lower than
 * the installed one, which includes the 0 kept when no row exists, the dialog is shown. Accepting
 * stores the current version and starts the service, while declining ends the process. A
 * successful start passes the generated player name and the network name to MainActivity; no
 * network or a failed start only shows a red tip.
 */
package cn.veldera.player.simple;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldera.lib.player.core.DmrInfo;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.player.core.StartUpCfg;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.player.simple.toolkit.DpsCommonDialog;
import cn.veldera.player.simple.toolkit.DpsSQLiteKit;
import cn.veldera.player.simple.toolkit.NetKit;

public class WelcomeActivity extends Activity {

    private TextView tvTips;

    private String playerName;
    private String wifiName;

    /**
     * Stays 0 when the table has no row, so the first launch shows the dialog.
     */
    private int dbAppVer = 0;
    private boolean dbAdShowCfg = false;//是否显示广告
    private AppInfo dpsAppInfo;
    private DpsSQLiteKit dpsDbKit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        tvTips = findViewById(R.id.splash_tips);
        //get app version
        dpsAppInfo = new AppInfo(WelcomeActivity.this);
        dpsDbKit = new DpsSQLiteKit(WelcomeActivity.this, DpsSQLiteKit.MainDBName, dpsAppInfo.getVerCode());
        //查询db配置
        queryAppVer();

        // An upgrade also shows the dialog again, because the stored code is then lower than the
        // installed one.
        if (dbAppVer < dpsAppInfo.getVerCode()) {
            showAgreementDialog();
        } else {
            startDlnaService();
        }
    }


    /**
     * A connected type of -1 means no connection: only a toast and a red tip appear, and nothing
     * starts. Otherwise the network label is the Wi-Fi name or a wired-network label. The player
     * name gets a three-digit suffix: Math.random() * 900 is cast to 0..899, and adding 100 gives
     * 100..999.
     */
    private void startDlnaService() {
        String noNetworkTip = "";
        NetKit netKit = new NetKit(getApplicationContext());
        int connectedType = netKit.getConnectedType();
        if (connectedType == -1) {
            noNetworkTip = "未连接网络，投屏服务未启动!";
            Toast.makeText(getApplicationContext(), noNetworkTip, Toast.LENGTH_LONG).show();
            this.setTvTips(noNetworkTip);
        } else {
            if (connectedType == ConnectivityManager.TYPE_WIFI) {
                wifiName = netKit.WifiName();
            } else {
                wifiName = "有线网络";
            }

            int suffix = (int) (Math.random() * 900) + 100;
            playerName = "云帆TV" + "-" + suffix;

            //1 bind service and start dlan service
            String[] dps_support = new String[]{
                    "mirror",
                    "cast",
                    "seedPlay",
                    "imgRotating",
                    "audioTrack",
            };

            DmrInfo dinfo = new DmrInfo();
            dinfo.setSupport(dps_support);

            StartUpCfg cfg = new StartUpCfg();
            cfg.PlayerName = playerName;
            cfg.IsShowLogger = false;
            cfg.AppSecret = "YOUR_APP_SECRET";
            // The success callback ignores the emitted value. On error, the message is shown as a
            // red tip and logged. No scheduler is set here, so both callbacks run on whatever
            // thread StartService emits on.
            MYOUPlayer.of(this).useDRender().StartService(cfg)
                    .subscribe(b -> goMainActivity(),
                            throwable -> {
                                String info = "投屏服务启动失败: " + throwable.getMessage();
                                this.setTvTips(info);
                                WozLogger.i(info);
                            });
        }
    }


    /**
     * Passes playerName and wifiName as the extras MainActivity reads, then finishes this activity
     * so Back does not return to the splash. The fade animations replace the default transition.
     */
    private void goMainActivity() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
                    i.putExtra("playerName", playerName);
                    i.putExtra("wifiName", wifiName);
                    startActivity(i);
                    finish();
                    WelcomeActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.start();
    }

    /**
     * Both callers pass failure messages, which are shown in red.
     */
    private void setTvTips(String msg) {
        tvTips.setText(msg);
        tvTips.setTextColor(Color.RED);
    }


    /**
     * Declining exits without saving a version, so the dialog appears again on the next launch.
     */
    private void DialogNo() {
        finish();
        System.exit(0);
    }

    /**
     * The version is saved before the service start. A later launch therefore skips the dialog
     * even if this start fails.
     */
    private void DialogYes() {
        saveAppVer();
        startDlnaService();
    }


    public void showAgreementDialog() {
        final DpsCommonDialog dialog = new DpsCommonDialog(this);
        dialog.setTitle("个人信息保护指引")
                .setMessage("欢迎安装云帆投屏，在使用前请仔细阅读<a href=\"http://site.example/protocol/service.html\">《用户协议》</a>和<a href=\"http://site.example/protocol/tvprivacy537.html\">《隐私政策》</a>的条款内容，帮助你了解我们为你提供的服务以及收集处理个人信息的方式。点击“同意”按钮代表你已同意前述协议。")
                .setSingle(false).setPositive("同意").setNegtive("不同意").setOnClickBottomListener(new DpsCommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                DialogYes();
                dialog.dismiss();
            }

            @Override
            public void onNegtiveClick() {
                DialogNo();
            }
        });
        dialog.show();
        dialog.getPositiveButton().requestFocus();
        fixDialogWidthAndHeight(dialog, 550, 500);
    }


    /**
     * Same dp-to-pixel width conversion as in MainActivity. For example, 550 dp at 240 dpi gives
     * 550 × 240 / 160 = 825 px.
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


    /**
     * Reads the row with the highest id (limit 1) into dbAppVer and dbAdShowCfg. The empty
     * selection applies no filter. With an empty table, both fields keep their defaults of 0 and
     * false, and adShow counts as true only when it is stored as 1.
     */
    private void queryAppVer() {
        SQLiteDatabase dpsDB = dpsDbKit.getReadableDatabase();
        Cursor cursor = dpsDB.query(DpsSQLiteKit.DpsTableAppVer,
                new String[]{"verCode", "adShow"},
                "", null, null, null,
                "id desc", "1");
        while (cursor.moveToNext()) {
            dbAppVer = cursor.getInt(cursor.getColumnIndex("verCode"));
            dbAdShowCfg = (cursor.getInt(cursor.getColumnIndex("adShow")) == 1) ? true : false;
        }
        cursor.close();
        dpsDB.close();
    }


    /**
     * Empties the table, then inserts a single id-1 row with the current version code and name and
     * adShow set to 1. The next queryAppVer reads these values.
     */
    private void saveAppVer() {
        SQLiteDatabase dpsDB = dpsDbKit.getWritableDatabase();

        //delete old data
        String delSql = "delete from " + DpsSQLiteKit.DpsTableAppVer;
        dpsDB.execSQL(delSql);

        //save new data
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("verCode", dpsAppInfo.getVerCode());
        values.put("verName", dpsAppInfo.getVersion());
        values.put("adShow", 1); //是否显示广告
        dpsDB.insert(DpsSQLiteKit.DpsTableAppVer, null, values);
        dpsDB.close();
    }
}
