/*
 * Covers WelcomeActivity as the launcher starts it. It checks the first-run agreement dialog, what
 * agreeing or declining does, and the agreement links opened in FullScreenWVActivity. It also
 * checks the red tip shown without a network or when the licence check is refused, and the
 * agreement asked again after an older database is upgraded. Each test resets shared state and
 * starts a local cast server. The helpers launch through the package's launch intent, fetch the
 * dialog on screen, press its buttons and read the stored agreement version code from the app's
 * SQLite database.
 */
package cn.veldera.player.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.wozkit.Logger.LogcatLogAdapter;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.DpsAppConst;
import cn.veldera.player.simple.toolkit.DpsSQLiteKit;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.testkit.ExitGuard;
import cn.veldera.testkit.MainLoop;
import cn.veldera.testkit.TestState;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The licence endpoint path the server records. A refused start must call it exactly once.
     */
    private static final String LICENCE = "/api/services/app/AppInstall/PostAuth";

    private Application app;
    private CastServerStub server;

    @Before
    public void setUp() {
        TestState.reset();
        server = CastServerStub.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        CastServerStub.stop();
    }

    /** As the launcher starts the app: its MAIN/LAUNCHER activity. */
    private WelcomeActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checking the component confirms the manifest makes WelcomeActivity the launcher entry.
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog exists or the latest one is not showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void press(Dialog dialog, int button) {
        ((Button) dialog.findViewById(button)).performClick();
    }

    private Integer storedVerCode() {
        File path = app.getDatabasePath(DpsSQLiteKit.MainDBName);
        // Opened read-only by path, so the database the activity created must already exist. An
        // empty table gives null.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select verCode from " + DpsSQLiteKit.DpsTableAppVer, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void firstRunAgreementIsStoredAndStartsTheService() throws Exception {
        launch();
        Dialog dialog = showingDialog();
        assertEquals("个人信息保护指引", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("同意", ((Button) dialog.findViewById(R.id.positive)).getText().toString());
        assertEquals("不同意", ((Button) dialog.findViewById(R.id.negtive)).getText().toString());
        // No agreement row exists before the user answers.
        assertNull(storedVerCode());

        press(dialog, R.id.positive);
        assertFalse(dialog.isShowing());
        // Agreeing writes the version code 324, the same number the upgrade test sees as the
        // database version.
        assertEquals(Integer.valueOf(324), storedVerCode());
        assertTrue(MainLoop.until(() -> server.licenceRequests().size() == 1, 10000));

        // the row is there: the next launch starts at once, without the dialog
        int dialogs = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(MainLoop.until(() -> server.licenceRequests().size() == 2, 10000));
    }

    @Test
    public void declineEndsTheProcess() {
        WelcomeActivity welcome = launch();
        // The exit from the decline button comes back as a SecurityException from the guard, with
        // its status recorded.
        ExitGuard guard = ExitGuard.install();
        try {
            press(showingDialog(), R.id.negtive);
            // Reaching here means the click returned without exiting.
            fail("System.exit expected");
        } catch (SecurityException expected) {
            assertEquals(Integer.valueOf(0), guard.status());
        } finally {
            guard.uninstall();
        }
        assertTrue(welcome.isFinishing());
        assertNull(storedVerCode());
        // Declining finishes the activity, stores no row and never creates the player singleton.
        assertNull(MYOUPlayer._myouPlayer);
    }

    @Test
    public void agreementLinksOpenInWebViewAndBackReturns() {
        WelcomeActivity welcome = launch();
        TextView message = showingDialog().findViewById(R.id.message);
        // LinkMovementMethod is what lets taps reach the spans. Here onClick is called directly.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        Map<String, String> expected = Map.of(
                "《用户协议》", "http://site.example/protocol/service.html",
                "《隐私政策》", "http://site.example/protocol/tvprivacy537.html");
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            // The spanned text itself is the label, used to look up the URL that link should load.
            String label = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            link.onClick(message);
            Intent open = shadowOf(welcome).getNextStartedActivity();
            assertEquals(FullScreenWVActivity.class.getName(), open.getComponent().getClassName());
            // The intent is built into a real activity so the URL its WebView loaded can be
            // checked.
            FullScreenWVActivity page = Robolectric.buildActivity(FullScreenWVActivity.class, open).setup().get();
            WebView webView = page.findViewById(R.id.h5webview);
            assertEquals(expected.get(label), shadowOf(webView).getLastLoadedUrl());

            // A back key down alone finishes the page and starts WelcomeActivity again.
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(page.isFinishing());
            assertEquals(WelcomeActivity.class.getName(),
                    shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void noNetworkShowsRedTipAndStartsNothing() {
        // A null active network makes the device look offline before launch.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WelcomeActivity welcome = launch();
        press(showingDialog(), R.id.positive);
        TextView tips = welcome.findViewById(R.id.splash_tips);
        assertEquals("未连接网络，投屏服务未启动!", tips.getText().toString());
        assertEquals(Color.RED, tips.getCurrentTextColor());
        // The same text goes to both the red tip and a toast.
        assertEquals("未连接网络，投屏服务未启动!", ShadowToast.getTextOfLatestToast());
        // the SDK was never reached
        assertNull(MYOUPlayer._myouPlayer);
        // Without a network nothing is started: no player singleton and no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedLicenceShowsServerMessageInRed() throws Exception {
        WelcomeActivity welcome = launch();
        press(showingDialog(), R.id.positive);
        // StartService applied the welcome screen's config before the check
        assertEquals("YOUR_APP_SECRET", DpsAppConst.getSecret());
        List<?> adapters = ReflectionHelpers.getStaticField(WozLogger.class, "adapters");
        // WozLogger's static adapter list is read by reflection. It must hold exactly one Logcat
        // adapter.
        assertEquals(1, adapters.size());
        assertTrue(adapters.get(0) instanceof LogcatLogAdapter);

        TextView tips = welcome.findViewById(R.id.splash_tips);
        // The text is polled by its prefix because the licence reply comes back asynchronously.
        // The full text is that prefix followed by the server's message after ": ".
        assertTrue(MainLoop.until(() -> tips.getText().toString().startsWith("投屏服务启动失败"), 10000));
        assertEquals("投屏服务启动失败: 应用未授权", tips.getText().toString());
        assertEquals(Color.RED, tips.getCurrentTextColor());
        // A refusal makes one licence request and then stops, with no player start, no service and
        // no next activity.
        assertEquals(Collections.singletonList(LICENCE), server.licenceRequests());
        assertFalse(MYOUPlayer.of(app).IsStartUp());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void agreementAskedAgainAfterUpgradeOfAnOlderDatabase() {
        // what version 323 left: its agreement row, in a table that had no adShow column yet
        File path = app.getDatabasePath(DpsSQLiteKit.MainDBName);
        // The databases directory may not exist yet on a fresh run.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table dps_app_ver(id int primary key, verName varchar(10), verCode int)");
        old.execSQL("insert into dps_app_ver(id, verName, verCode) values (?, ?, ?)",
                new Object[] {1, "3.2.3", 323});
        // setVersion writes SQLite's user_version. After launch it reads 324, and the adShow
        // column exists.
        old.setVersion(323);
        old.close();

        launch();
        // The dialog appears although an agreement row is already there.
        showingDialog();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(324, db.getVersion());
            assertTrue(DpsSQLiteKit.isColumnExists(db, DpsSQLiteKit.DpsTableAppVer, "adShow"));
        } finally {
            db.close();
        }
        // The old row, with code 323, survives the upgrade unchanged.
        assertEquals(Integer.valueOf(323), storedVerCode());
    }
}
