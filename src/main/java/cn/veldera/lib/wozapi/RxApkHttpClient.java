/*
 * Client for app-level calls on IRxApkHttpClient: registration, app and player settings, latest
 * version and device info upload. An AppInfo made in the constructor supplies the app id, version
 * code and package name for every call that needs them. All calls except GetLastVersion go through
 * JWTAnth2 first. AppRegister and SetDeviceInfo chain it with flatMap, while GetAppCfg and
 * GetAppSupportCfg wrap it in Observable.create and check its isSuccess. CheckStrategy uses
 * AppRegister and SetDeviceInfo.
 */
package cn.veldera.lib.wozapi;

import android.content.Context;

import cn.veldera.lib.wozapi.auxiliary.ApiHttpClientBase;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpException;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpObserver;
import cn.veldera.lib.wozapi.i.IRxApkHttpClient;
import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model.ApkVersionModel;
import cn.veldera.lib.wozapi.model.AppInstallInput;
import cn.veldera.lib.wozapi.model.AppSupportCfg;
import cn.veldera.lib.wozapi.model.DeviceInfoInput;
import cn.veldera.lib.wozapi.model2.DpsAppNetCfg;
import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.WozStorage;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.lib.wozkit.info.DpsAppConst;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class RxApkHttpClient extends ApiHttpClientBase {
    private AppInfo appInfo;
    public RxApkHttpClient(Context context) {
        super(context);
        this.context=context;
        appInfo=new AppInfo(context);

        // Fires JWTAnth2 once at construction and ignores the outcome; each method still calls it
        // again.
        JWTAnth2().subscribe(result -> {

                },t->{

                });


    }

    /**
     * 注册app
     * */
    public Observable<ApkHttpResult<DpsAppNetInfo>> AppRegister(String secret, int appType, int platform, int verSdk, int localcount) {


        // The install request waits for JWTAnth2 to emit, but the emitted value is not checked, so
        // any emission leads to the request and a JWTAnth2 error ends the stream.
        return JWTAnth2().flatMap(tes -> {
            DeviceInfo deviceInfo = new DeviceInfo(context);
            AppInstallInput appInstallInput = new AppInstallInput();
            appInstallInput.setAppId( appInfo.getAppId());
            appInstallInput.setDeviceId(deviceInfo.Id());
            appInstallInput.setVerCode( appInfo. getVerCode());
            appInstallInput.setSecret( secret);
            appInstallInput.setAppType( appType);
            appInstallInput.setPlatform( platform);
            appInstallInput.setVerSdk( verSdk);
            appInstallInput.setPackageName( appInfo.getPackageName());
            // localcount carries CheckStrategy's replay counter: 0 after a fresh or broken cache,
            // otherwise the count that passed max.
            appInstallInput.setLocalCount( localcount);

            return createApiHub(IRxApkHttpClient.class).Install(appInstallInput);
        }).subscribeOn(Schedulers.io());

    }

    /**
     * 获取app配置
     * */
    @Deprecated
    public Observable<DpsAppNetCfg> GetAppCfg()
    {

        // Emits getResult without checking isSuccess. An unsuccessful JWTAnth2 result becomes an
        // RxApkHttpException with code -1.
        return Observable.create(emitter -> {


            JWTAnth2().subscribe(r -> {

                if (r.isSuccess()) {
                    // The secret here comes from DpsAppConst.getSecret, not from any caller
                    // argument.
                    createApiHub(IRxApkHttpClient.class). GetAppCfg(appInfo.getAppId(), DpsAppConst.getSecret())
                            .subscribeOn(Schedulers.io())
                            .subscribe(modelApkHttpResult -> {
                                        // A reply is emitted even when it reports failure, so the
                                        // value may hold whatever getResult returns for it.
                                        emitter.onNext(modelApkHttpResult.getResult());
                                        emitter.onComplete();
                                    }, emitter::onError

                            );

                } else {
                    emitter.onError(new RxApkHttpException("获取app配置失败", -1));
                }
            }, t -> {
                emitter.onError(t);
            });
        });
    }

    /**
     * 获取播放器功能
     * */
    @Deprecated
    public Observable<AppSupportCfg> GetAppSupportCfg(){

        // Same flow as GetAppCfg. There is no success check on the reply itself.
        return Observable.create(emitter -> {
            JWTAnth2().subscribe(r -> {

                if (r.isSuccess()) {
                    createApiHub(IRxApkHttpClient.class). GetAppSupportCfg(appInfo.getAppId())
                            .subscribeOn(Schedulers.io())
                            .subscribe(modelApkHttpResult -> {
                                        emitter.onNext(modelApkHttpResult.getResult());
                                        emitter.onComplete();
                                    }, emitter::onError

                            );

                } else {
                    emitter.onError(new RxApkHttpException("获取播放器功能失败", -1));
                }
            }, t -> {
                emitter.onError(t);
            });
        });

    }

    /**
     * 获取最新版本
     * */
    public Observable<ApkHttpResult<ApkVersionModel>> GetLastVersion(){

        // Only call here without JWTAnth2; it returns the raw wrapped reply and leaves the success
        // check to the caller.
        return  createApiHub(IRxApkHttpClient.class).GetLastVersion(appInfo.getAppId()).subscribeOn(Schedulers.io());
    }

    /**
     * 提交设备详细信息
     * */
    public void SetDeviceInfo() {

        // The stored flag is set only in onNext, so CheckStrategy.PushDeviceInfoTask keeps pushing until
        // a push succeeds.
        JWTAnth2().flatMap(res -> {


            // DeviceInfoInput gathers its fields from the context when the JWTAnth2 emission
            // arrives.
            DeviceInfoInput deviceInfoInput = new DeviceInfoInput(context);
            return createApiHub(IRxApkHttpClient.class).SetDeviceInfo(deviceInfoInput);


        }).subscribeOn(Schedulers.io()).subscribe(new RxApkHttpObserver<Object>() {
            @Override
            public void onError(RxApkHttpException e) {
                // Failures are logged and otherwise dropped; the caller gets no result either way.
                WozLogger.i("设备注册  onError->" + e.eMessage);
            }

            @Override
            public void onNext(Object o) {
                // Any reply reaching onNext sets the flag; its content is not inspected.
                WozStorage.of(context). put(WozStorage.Key_IsPushDeviceInfo, true);
            }
        });

    }

}
