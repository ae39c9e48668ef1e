/*
 * Drives MainActivity under Robolectric against a local cast server started for each test. It
 * checks the screen labels, the server address and the cast code the server assigned, and the QR
 * code drawn once the window gains focus. It also checks the image wall's timed cross-fades, the
 * clearing of Glide's disk cache when the wall version is new, and the back-key exit dialog that
 * stops the service and ends the process. setUp grants app info before any launch, and tearDown
 * releases Glide and stops the server so no state reaches the next test.
 */
package cn.veldera.player.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.simple.toolkit.DpsCommonDialog;
import cn.veldera.player.simple.toolkit.DpsSQLiteKit;
import cn.veldera.player.simple.widget.DpsImage;
import cn.veldera.player.simple.widget.DpsWall;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.testkit.ExitGuard;
import cn.veldera.testkit.MainLoop;
import cn.veldera.testkit.TestState;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.garnelor.dlna.service.DMRService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private CastServerStub server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = CastServerStub.start();
        app = RuntimeEnvironment.getApplication();
        TestState.grant(app, TestState.appInfo(false));
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton, and tearing it down stops caches and pending
        // requests from carrying over to the next test.
        Glide.tearDown();
        CastServerStub.stop();
    }

    private ActivityController<MainActivity> launchMain() {
        // as WelcomeActivity.goMainActivity hands over
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("playerName", "云屏TV-123")
                .putExtra("wifiName", "有线网络");
        // setup() takes the activity through create, start and resume, so the views are laid out
        // when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String model(ImageView view) {
        // the model of the Glide request that last targeted this view
        String request = String.valueOf(new DrawableImageViewTarget(view).getRequest());
        int at = request.indexOf("[model=");
        return at < 0 ? null : request.substring(at + 7, request.indexOf(", transcodeClass", at));
    }

    private static void pressBack(MainActivity main) {
        // Both down and up are dispatched, then the main looper is idled so that anything the key
        // handling posted, such as the dialog, has run.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Integer storedWallVersion() {
        // Reads row id 1 of cfg_version and gives null when that row is absent.
        SQLiteDatabase db = app.openOrCreateDatabase(DpsSQLiteKit.MainDBName, Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.rawQuery("SELECT version FROM cfg_version WHERE id = ?", new String[] {"1"})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            db.close();
        }
    }

    private File plantInGlideCache(String name) throws Exception {
        // Files here sit in Glide's default internal disk cache, so they vanish when that cache is
        // cleared.
        File dir = new File(app.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
        dir.mkdirs();
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void mainScreenShowsDeviceServerCodeAndQr() throws Exception {
        ActivityController<MainActivity> controller = launchMain();
        MainActivity main = controller.get();
        assertEquals("TV: 云屏TV-123", text(main, R.id.tv_name));
        assertEquals("WIFI: 有线网络", text(main, R.id.tv_wifi));
        assertEquals("v 3.2.4", text(main, R.id.tv_version));
        assertEquals("http://" + DpsInfoStore.getHostIp() + ":" + DpsInfoStore.getPort() + "/d/0a1b2c.html",
                text(main, R.id.tv_mac));

        // ScreenCodeType 1: the code is the pjCode the server gave this device through CreateDevice
        assertTrue(MainLoop.until(() -> !text(main, R.id.tv_cast_code).isEmpty(), 10000));
        // The device record whose pjCode matches the shown code must exist (get() fails
        // otherwise). Its name and port must match the intent extra and DpsInfoStore's port.
        Map<String, Object> device = server.devices().stream()
                .filter(d -> d.get("pjCode").equals(text(main, R.id.tv_cast_code))).findFirst().get();
        assertEquals("云屏TV-123", device.get("name"));
        assertEquals(String.valueOf(DpsInfoStore.getPort()), device.get("port"));

        ImageView qr = main.findViewById(R.id.iv_qrcode);
        // The QR image is only drawn after the window gains focus, so it is empty right after
        // launch.
        assertNull(qr.getDrawable());
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // PURE_BARCODE tells ZXing the bitmap holds nothing but the code, and UTF-8 matches how
        // the URL text is read back.
        hints.put(DecodeHintType.PURE_BARCODE, true);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        String encoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))), hints).getText();
        // The decoded text must be exactly the QR URL the player reports.
        assertEquals(MYOUPlayer.of(app).GetQrUrl(), encoded);
        // 1920 px wide: base text size 22 px
        assertEquals(27f, ((TextView) main.findViewById(R.id.tv_name)).getTextSize(), 0f);
        assertEquals(30f, ((TextView) main.findViewById(R.id.tv_cast_code)).getTextSize(), 0f);
        assertEquals(19f, ((TextView) main.findViewById(R.id.tv_version)).getTextSize(), 0f);
    }

    @Test
    public void wallCyclesServerImagesAndNewVersionClearsGlideCache() throws Exception {
        // Planted before the first launch, so the cache clearing caused by a new wall version can
        // be seen.
        File stale = plantInGlideCache("stale");
        MainActivity main = launchMain().get();
        DpsWall wall = main.findViewById(R.id.dpsWall);
        DpsImage first = (DpsImage) wall.getChildAt(0);
        DpsImage second = (DpsImage) wall.getChildAt(1);
        DpsImage wxQr = main.findViewById(R.id.wx_qr_image);
        assertTrue(MainLoop.until(() -> first.getDrawable() != null && wxQr.getDrawable() != null, 10000));
        assertEquals("http://files.example/img/wall1.png", model(first));
        assertEquals("http://files.example/img/qrcode.png", model(wxQr));
        // The wall switches between its two DpsImage children, and the second one stays hidden
        // until its turn.
        assertEquals(View.INVISIBLE, second.getVisibility());

        // duration 5 (s): the next image fades in after 5000 ms, not before
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Later waits are measured from this start time, so time spent polling in MainLoop.until
        // does not shift the schedule.
        long start = SystemClock.uptimeMillis();
        looper.idleFor(Duration.ofMillis(4900));
        assertEquals(View.INVISIBLE, second.getVisibility());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, second.getVisibility());
        // The second slot shows the second URL, and the next switch puts the third URL in the
        // first slot, so the wall walks the list in order.
        assertEquals("http://files.example/img/wall2.png", model(second));
        // Robolectric runs the 3000 ms cross-fade's frames while idling: the shown one is hidden
        // and back at full alpha
        assertTrue(MainLoop.until(() -> second.getDrawable() != null, 10000));
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(1f, first.getAlpha(), 0f);
        // The next switch is due two periods after start, 10000 ms. Idling up to 9900 ms and then
        // 100 more brackets it.
        looper.idleFor(Duration.ofMillis(start + 9900 - SystemClock.uptimeMillis()));
        assertEquals(View.INVISIBLE, first.getVisibility());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals("http://files.example/img/wall3.png", model(first));
        // new URLs halfway through the next cross-fade (its frames in step with the clock) show the
        // first image whole
        ShadowChoreographer.setPaused(true);
        // The third switch starts at 15000 ms and fades for 3000 ms, so 16500 ms is its halfway
        // point.
        looper.idleFor(Duration.ofMillis(start + 16500 - SystemClock.uptimeMillis()));
        wall.setImageUrls(Arrays.asList("http://files.example/img/wall1.png", "http://files.example/img/wall2.png"));
        looper.idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(1f, first.getAlpha(), 0f);
        // Frames run freely again for the rest of the test.
        ShadowChoreographer.setPaused(false);

        // version 1 is new here: stored, and Glide's disk cache cleared
        assertTrue(MainLoop.until(() -> !stale.exists(), 5000));
        // The version the server reported, 1, is now stored.
        assertEquals(Integer.valueOf(1), storedWallVersion());
        // the same version again keeps the cache
        File kept = plantInGlideCache("kept");
        MainActivity again = launchMain().get();
        DpsImage againFirst = (DpsImage) ((DpsWall) again.findViewById(R.id.dpsWall)).getChildAt(0);
        assertTrue(MainLoop.until(() -> againFirst.getDrawable() != null, 10000));
        // The absence of a clearing cannot be polled for, so a short sleep gives any background
        // clearing time to happen before checking that the file survived.
        Thread.sleep(300);
        assertTrue(kept.exists());
        assertEquals(Integer.valueOf(1), storedWallVersion());
    }

    @Test
    public void backAsksThenCloseShutsDownAndEndsProcess() throws Exception {
        MainActivity main = launchMain().get();
        // The first back press only asks. Choosing the negative button closes the dialog and
        // leaves the player running.
        pressBack(main);
        DpsCommonDialog dialog = (DpsCommonDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确定要退出吗?", ((TextView) dialog.findViewById(R.id.message)).getText().toString().trim());
        ((Button) dialog.findViewById(R.id.negtive)).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MYOUPlayer.of(app).IsStartUp());

        pressBack(main);
        DpsCommonDialog exit = (DpsCommonDialog) ShadowDialog.getLatestDialog();
        // Each back press builds a new dialog instead of reshowing the old one.
        assertNotSame(dialog, exit);
        // The MAC is read before exiting so it can be matched against the shutdown report the
        // server receives.
        String mac = new DeviceInfo(app).TryGetMac();
        // ExitGuard catches the System.exit call and records its code in status(). It is removed
        // in finally whatever the outcome.
        ExitGuard guard = ExitGuard.install();
        try {
            ((Button) exit.findViewById(R.id.positive)).performClick();
            // The message and hidden button row change at once on the click, before any looper
            // time passes.
            assertEquals("正在关闭中...", ((TextView) exit.findViewById(R.id.message)).getText().toString().trim());
            assertEquals(View.GONE, exit.findViewById(R.id.common_dialog_btn).getVisibility());
            // 100 ms of looper time lets the posted shutdown run, which stops the player and
            // DMRService.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(MYOUPlayer.of(app).IsStartUp());
            assertEquals(DMRService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // The shutdown report and the exit arrive off the main thread, so both are polled for
            // up to 5000 ms.
            assertTrue(MainLoop.until(() -> server.shutdownMacs().contains(mac) && guard.status() != null, 5000));
            assertEquals(Integer.valueOf(0), guard.status());
        } finally {
            guard.uninstall();
        }
    }
}
