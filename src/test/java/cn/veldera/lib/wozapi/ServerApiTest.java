/*
 * Drives the HTTP clients against the stub cast server under Robolectric. It covers the device
 * lifecycle through DSCHttpClient, caching of the sign-in token in WozStorage, refused licence
 * calls, CheckStrategy serving its stored answer, version, device info and ad calls, file uploads
 * with progress, and how errors are mapped and retried. Each test resets shared state and starts
 * and resets the stub, which is stopped once after the class. Calls are made blocking with a
 * ten-second timeout or observed through failure and expectError. Effects that land later are
 * polled with await, and UploadRecorder collects upload callbacks while idling the main looper.
 */
package cn.veldera.lib.wozapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.veldera.lib.wozapi.auxiliary.RxApkHttpException;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpObserver;
import cn.veldera.lib.wozapi.auxiliary.RxRetryWithDelay;
import cn.veldera.lib.wozapi.model.ApkVersionModel;
import cn.veldera.lib.wozapi.model.FileUploadObserver;
import cn.veldera.lib.wozapi.model.StartConnectInput;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.lib.wozapi.model.StartUpResult;
import cn.veldera.lib.wozapi.model.UploadFileResult;
import cn.veldera.lib.wozapi.model2.DpsAd.OpenAdInfo;
import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.lib.wozkit.JsonConvert;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.WozStorage;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.testkit.TestState;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private Context context;
    private CastServerStub server;

    @Before
    public void setUp() {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        server = CastServerStub.start();
        server.reset();
    }

    @AfterClass
    public static void stopServer() {
        CastServerStub.stop();
    }

    @Test
    public void deviceLifecycleReachesTheServer() throws Exception {
        DSCHttpClient client = new DSCHttpClient(context);
        // Registers the device and gets back its record: a six-letter pjCode, the port echoed as a
        // string, and os android.
        StartUpResult device = client.StartUp("云屏TV-123", "192.168.1.5", "49200")
                .timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertTrue(device.pjCode.matches("[a-z]{6}"));
        assertEquals("49200", device.port);
        assertEquals("android", device.os);
        // Looking the code up finds the same device; an unknown code is a 404 with the server's
        // message.
        assertEquals(device.id, client.GetByPjCode(device.pjCode).timeout(10, TimeUnit.SECONDS).blockingFirst().id);
        RxApkHttpException unknown = failure(client.GetByPjCode("nocode"));
        assertEquals(404, unknown.eCode);
        assertEquals("投屏码不存在", unknown.eMessage);

        // A connect record keeps the sender MAC, and the projection is linked to it through
        // logConnectId.
        StartConnectInput connect = new StartConnectInput(context);
        connect.senderMac = "AA:BB:CC:DD:EE:01";
        String connectId = client.StartConnect(connect).timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertEquals("AA:BB:CC:DD:EE:01", server.openConnects().get(connectId).get("senderMac"));
        StartProjectionInput projection = new StartProjectionInput(context);
        projection.logConnectId = connectId;
        String projectionId = client.StartProjection(projection).timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertEquals(connectId, server.openProjections().get(projectionId).get("logConnectId"));
        // Nothing is awaited on these calls, so their effect is checked by polling the stub's
        // ended records.
        client.EndProjection(projectionId);
        client.EndConnect(connectId);
        await(() -> server.endedProjections().containsKey(projectionId) && server.endedConnects().containsKey(connectId));

        // Shutdown reports this device's MAC; afterwards the earlier pjCode is unknown and looks
        // up as 404.
        client.Shutdown();
        String mac = new DeviceInfo(context).TryGetMac();
        await(() -> server.shutdownMacs().contains(mac));
        assertEquals(404, failure(client.GetByPjCode(device.pjCode)).eCode);
    }

    @Test
    public void tokenIsCachedAndReusedUntilNearItsExpiry() throws Exception {
        WozStorage storage = WozStorage.of(context);
        // Taken before the client exists, since constructing it already signs in and stores the
        // token and its expiry.
        long before = new Date().getTime();
        new DSCHttpClient(context);
        await(() -> storage.getAsLong(WozStorage.Key_TokenExpireKey) != 0);
        String token = storage.getAsString(WozStorage.Key_Token);
        assertEquals(Arrays.asList(token), server.issuedTokens());
        long expiry = storage.getAsLong(WozStorage.Key_TokenExpireKey);
        // The expiry is the sign-in time plus TOKEN_SECONDS in milliseconds, so it lies between
        // the two bounds taken around the sign-in.
        assertTrue(expiry >= before + CastServerStub.TOKEN_SECONDS * 1000L
                && expiry <= new Date().getTime() + CastServerStub.TOKEN_SECONDS * 1000L);

        // A second client reuses the stored token: there is still one sign-in, and the StartUp
        // call presented that token.
        DSCHttpClient later = new DSCHttpClient(context);
        later.StartUp("云屏TV-123", "192.168.1.5", "49200").timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertEquals(1, server.signIns());
        assertEquals(Arrays.asList(token), server.presentedTokens());

        // Within ten seconds of its expiry the cached token counts as expired.
        storage.put(WozStorage.Key_TokenExpireKey, new Date().getTime() + 5000);
        // With five seconds left the token counts as expired, so this call signs in again; the
        // second sign-in is polled for.
        new RxApkHttpClient(context).GetLastVersion().timeout(10, TimeUnit.SECONDS).blockingFirst();
        await(() -> server.signIns() == 2);
        // a client made while the token was valid signs in again once it has expired
        storage.put(WozStorage.Key_TokenExpireKey, new Date().getTime() + 5000);
        // The count is checked right after the call with no wait, so the client made earlier signs
        // in before this call completes.
        later.StartUp("云屏TV-123", "192.168.1.5", "49200").timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertEquals(3, server.signIns());
    }

    @Test
    public void licenceCallsAreRefused() throws Exception {
        RxApkHttpClient client = new RxApkHttpClient(context);
        // All three licence calls are refused with 403, and the stub records their paths in call
        // order.
        RxApkHttpException refused = failure(client.AppRegister("secret", 1, 1, 533, 0));
        assertEquals(403, refused.eCode);
        assertEquals("应用未授权", refused.eMessage);
        assertEquals(403, failure(client.GetAppCfg()).eCode);
        assertEquals(403, failure(client.GetAppSupportCfg()).eCode);
        assertEquals(Arrays.asList("/api/services/app/AppInstall/PostAuth",
                "/api/services/app/AppInstall/GetAppCfg",
                "/api/services/app/AppInstall/GetAppSupportCfg"), server.licenceRequests());
    }

    @Test
    public void checkStrategyServesItsCacheWithinTheCountAndElseAsksTheServer() throws Exception {
        WozStorage storage = WozStorage.of(context);
        CheckStrategy strategy = new CheckStrategy();
        // Without the cache flag, and with the flag but no stored count, each call asks the
        // server, and a refusal stores neither a count nor data.
        assertEquals(403, failure(strategy.RxCheck(context, "secret", 1, 1, 533, false, 0)).eCode);
        assertEquals(403, failure(strategy.RxCheck(context, "secret", 1, 1, 533, true, 5)).eCode);
        assertEquals(2, server.licenceRequests().size());
        assertEquals(-1L, storage.getAsLong("localcount", -1L));
        assertNull(storage.getAsString("localtempdata"));

        // What a granted registration leaves: a count and the answer cached as JSON.
        DpsAppNetInfo granted = TestState.appInfo(true);
        granted.setVideoUrl("http://files.example/start.mp4");
        granted.setisCustomAudio(true);
        // A count of 5 against a max of 5 is still within the limit, so the stored answer is
        // served as is, the count rises to 6 and the server is not asked.
        storage.put("localcount", 5L);
        storage.put("localtempdata", JsonConvert.toJson(granted));
        DpsAppNetInfo cached = strategy.RxCheck(context, "secret", 1, 1, 533, true, 5).blockingFirst();
        assertEquals(JsonConvert.toJson(granted), JsonConvert.toJson(cached));
        assertEquals("云屏TV", cached.getAlias());
        assertTrue(cached.getisExtenRender() && cached.getisCustomAudio() && cached.getiSupportGA());
        assertFalse(cached.getisCustomVideo());
        assertEquals(6L, storage.getAsLong("localcount"));
        assertEquals(2, server.licenceRequests().size());

        // Now 6 exceeds 5, so the server is asked; its refusal leaves the count at 6.
        assertEquals(403, failure(strategy.RxCheck(context, "secret", 1, 1, 533, true, 5)).eCode);
        assertEquals(3, server.licenceRequests().size());
        assertEquals(6L, storage.getAsLong("localcount"));

        // A max of 0 still serves a count of 0 once.
        storage.put("localcount", 0L);
        // A count of 0 against a max of 0 serves the stored answer once; the next call, with the
        // count past 0, goes to the server.
        assertEquals(1L, strategy.RxCheck(context, "secret", 1, 1, 533, true, 0).blockingFirst().getId());
        assertEquals(403, failure(strategy.RxCheck(context, "secret", 1, 1, 533, true, 0)).eCode);

        // Stored data that is not valid JSON sends the call to the server even within the limit,
        // and the count is left at 0.
        storage.put("localtempdata", "{broken");
        storage.put("localcount", 0L);
        assertEquals(403, failure(strategy.RxCheck(context, "secret", 1, 1, 533, true, 5)).eCode);
        // Five requests in all: two at the start, one once the count passed 5, one after the max-0
        // case, and this one.
        assertEquals(5, server.licenceRequests().size());
        assertEquals(0L, storage.getAsLong("localcount"));
    }

    @Test
    public void versionDeviceInfoAndAds() throws Exception {
        RxApkHttpClient client = new RxApkHttpClient(context);
        // The stub's latest version is 324, named 3.2.4, with its download path.
        ApkVersionModel version = client.GetLastVersion().timeout(10, TimeUnit.SECONDS).blockingFirst().getResult();
        assertEquals(324, version.getVerCode());
        assertEquals("3.2.4", version.getName());
        assertEquals("http://files.example/apk/simple-324.apk", version.getFilePath());

        client.SetDeviceInfo();
        // The flag is set once the server accepts the device info, and the stub received this
        // device's id.
        await(() -> WozStorage.of(context).getAsBoolean(WozStorage.Key_IsPushDeviceInfo));
        assertEquals(new DeviceInfo(context).Id(), server.deviceInfos().get(0).get("DeviceId"));

        DpsAdHttpClient ads = new DpsAdHttpClient(context);
        OpenAdInfo[] banners = ads.GeBanner().timeout(10, TimeUnit.SECONDS).blockingFirst().getResult();
        assertEquals(2, banners.length);
        assertEquals("会员专享", banners[1].title);
        assertEquals("http://files.example/img/banner2.png", banners[1].imgUrl);
        assertTrue(ads.AdClik(banners[1].id).timeout(10, TimeUnit.SECONDS).blockingFirst().isSuccess());
        // The stub counts clicks by ad id: one click on the second banner, whose id is 2.
        assertEquals(Map.of(2, 1), server.adClicks());
    }

    @Test
    public void uploadsReachFilesExampleWithProgress() throws Exception {
        // A 200 000-byte file, large enough that progress is reported more than once; the values
        // never fall and they end at 100.
        byte[] one = new byte[200_000];
        Arrays.fill(one, (byte) 'a');
        File a = write("report.log", one);
        // Multibyte UTF-8 content checks that the bytes arrive unchanged.
        File b = write("b.txt", "第二个".getBytes("UTF-8"));
        File c = write("c.txt", "third".getBytes("UTF-8"));
        RxUploadFileClient client = new RxUploadFileClient();

        UploadRecorder single = new UploadRecorder();
        client.upLoadFile(a, single);
        UploadFileResult result = single.await();
        assertTrue(result.isSuccess());
        assertEquals("report.log", result.getFileName());
        assertArrayEquals(one, server.uploads().get("report.log"));
        assertTrue(single.progress.size() > 1);
        assertEquals(100, (int) single.progress.get(single.progress.size() - 1));
        for (int i = 1; i < single.progress.size(); i++) {
            assertTrue(single.progress.get(i) >= single.progress.get(i - 1));
        }

        UploadRecorder many = new UploadRecorder();
        client.upLoadFiles(Arrays.asList(b, c), many);
        // The combined result joins the file names with commas in list order.
        assertEquals("b.txt,c.txt", many.await().getFileName());
        assertArrayEquals("第二个".getBytes("UTF-8"), server.uploads().get("b.txt"));
        assertArrayEquals("third".getBytes("UTF-8"), server.uploads().get("c.txt"));
        // Progress for the multi-file upload comes as exactly two values, both 100.
        assertEquals(Arrays.asList(100, 100), many.progress);
    }

    @Test
    public void errorsCarryTheirStatusAndOnlyOtherErrorsAreRetried() throws Exception {
        List<RxApkHttpException> seen = new ArrayList<>();
        RxApkHttpObserver<Object> observer = new RxApkHttpObserver<Object>() {
            @Override
            public void onError(RxApkHttpException e) {
                seen.add(e);
            }

            @Override
            public void onNext(Object o) {
            }
        };
        // The Throwable overload maps errors: a timeout becomes 500 with its own message, another
        // IOException becomes 404 keeping its message, and an RxApkHttpException passes through.
        // The cast on the third call selects that overload over onError(RxApkHttpException).
        observer.onError(new SocketTimeoutException("timeout"));
        observer.onError(new IOException("连接被重置"));
        observer.onError((Throwable) new RxApkHttpException("应用未授权", 403));
        assertEquals(Arrays.asList(500, 404, 403), Arrays.asList(seen.get(0).eCode, seen.get(1).eCode, seen.get(2).eCode));
        assertEquals(Arrays.asList("请求超时", "连接被重置", "应用未授权"),
                Arrays.asList(seen.get(0).eMessage, seen.get(1).eMessage, seen.get(2).eMessage));

        AtomicInteger attempts = new AtomicInteger();
        // defer runs the lambda on every subscription, so each retry counts an attempt; two
        // failures and then a success fit within three retries, giving three attempts.
        Observable<String> flaky = Observable.defer(() -> attempts.incrementAndGet() < 3
                ? Observable.<String>error(new IOException("断开")) : Observable.just("ok"));
        assertEquals("ok", flaky.retryWhen(new RxRetryWithDelay(3, 10)).blockingFirst());
        assertEquals(3, attempts.get());
        attempts.set(0);
        // Always failing, with two retries allowed: three attempts, then the last IOException
        // comes out.
        Observable<String> broken = Observable.defer(() -> {
            attempts.incrementAndGet();
            return Observable.<String>error(new IOException("断开"));
        });
        assertEquals("断开", expectError(broken.retryWhen(new RxRetryWithDelay(2, 10))).getMessage());
        assertEquals(3, attempts.get());
        attempts.set(0);
        // An RxApkHttpException is not retried even with three retries allowed, so there is one
        // attempt.
        Observable<String> refused = Observable.defer(() -> {
            attempts.incrementAndGet();
            return Observable.<String>error(new RxApkHttpException("应用未授权", 403));
        });
        assertEquals(403, ((RxApkHttpException) expectError(refused.retryWhen(new RxRetryWithDelay(3, 10)))).eCode);
        assertEquals(1, attempts.get());

        // With the server gone the call fails as 503 and the device info flag stays unset.
        CastServerStub.stop();
        try {
            RxApkHttpClient client = new RxApkHttpClient(context);
            RxApkHttpException down = failure(client.GetLastVersion());
            assertEquals(503, down.eCode);
            // Debug logging lets the onError line show in ShadowLog for the wait below; the
            // finally block turns it off and restarts the stub.
            WozLogger.isDebug = true;
            client.SetDeviceInfo();
            await(() -> ShadowLog.getLogsForTag(WozLogger.TAG).stream()
                    .anyMatch(log -> log.msg.startsWith("设备注册  onError->")));
            assertFalse(WozStorage.of(context).getAsBoolean(WozStorage.Key_IsPushDeviceInfo));
        } finally {
            WozLogger.isDebug = false;
            server = CastServerStub.start();
        }
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Like expectError, but the error must be an RxApkHttpException; any other error fails the
     * test with that error as the cause.
     */
    private static RxApkHttpException failure(Observable<?> call) throws InterruptedException {
        Throwable e = expectError(call);
        if (!(e instanceof RxApkHttpException)) {
            throw new AssertionError("expected RxApkHttpException", e);
        }
        return (RxApkHttpException) e;
    }

    private static Throwable expectError(Observable<?> call) throws InterruptedException {
        TestObserver<?> observer = call.test();
        // Waits up to ten seconds. A call still running then, or one that completed without error,
        // fails the test; otherwise the first error is returned.
        observer.await(10, TimeUnit.SECONDS);
        if (observer.errorCount() == 0) {
            throw new AssertionError("the call did not fail");
        }
        return observer.errors().get(0);
    }

    // Robolectric's clock stands still while a test sleeps, so waits count their rounds.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep give about ten seconds before failing.
        for (int round = 0; !condition.getAsBoolean(); round++) {
            if (round == 500) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Collects one upload's callbacks: every progress value in order, and the result or the
     * failure.
     */
    private static final class UploadRecorder extends FileUploadObserver<UploadFileResult> {
        final List<Integer> progress = new ArrayList<>();
        UploadFileResult result;
        Throwable failure;

        /**
         * Synchronized, so progress calls from different threads append one at a time.
         */
        @Override
        public synchronized void onProgress(int value) {
            progress.add(value);
        }

        @Override
        public void onUploadFail(Throwable e) {
            failure = e;
        }

        @Override
        public void onUploadSuccess(UploadFileResult r) {
            result = r;
        }

        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
        }

        UploadFileResult await() throws InterruptedException {
            // Idles the main looper each round so callbacks posted there run, for up to 500 rounds
            // of 20 ms.
            for (int round = 0; result == null && failure == null && round < 500; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // A failure is rethrown with its cause; having neither a result nor a failure means
            // the wait ran out.
            if (failure != null) {
                throw new AssertionError("upload failed", failure);
            }
            assertTrue("upload timed out", result != null);
            return result;
        }
    }
}
