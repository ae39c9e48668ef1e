/*
 * Client for device, connection and projection records on the server, built on calls from
 * IDSCHttpClient. Each method first subscribes to JWTAnth2 from the base class and only sends its
 * request when that result reports success. GetByPjCode, StartProjection, StartConnect and StartUp
 * wrap this in Observable.create, so nothing is sent until the caller subscribes, and each
 * subscription repeats both steps. Shutdown, EndConnect and EndProjection subscribe at once and
 * drop every result and error. Requests are subscribed on the io scheduler.
 */
package cn.veldera.lib.wozapi;

import android.content.Context;

import cn.veldera.lib.wozapi.auxiliary.ApiHttpClientBase;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpException;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpObserver;
import cn.veldera.lib.wozapi.i.IDSCHttpClient;
import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model.GetByPjCodeResult;
import cn.veldera.lib.wozapi.model.StartConnectInput;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.lib.wozapi.model.StartUpInput;
import cn.veldera.lib.wozapi.model.StartUpResult;
import cn.veldera.lib.wozkit.info.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class DSCHttpClient extends ApiHttpClientBase {
    public DSCHttpClient(Context context) {
        super(context);

        // Starts JWTAnth2 once on creation with empty handlers, so its outcome and any error are
        // discarded; each method below calls it again itself.
        JWTAnth2().subscribe(r->{

        },t->{

        });

    }




    /**
     * Reports shutdown with the MAC from DeviceInfo.TryGetMac; if JWTAnth2 fails or reports no
     * success, nothing is sent and nothing is reported to the caller.
     */
    public void Shutdown() {


        JWTAnth2().subscribe(r -> {
            if (r.isSuccess()) {
                // The MAC is read when the JWTAnth2 result arrives, not when Shutdown is called.
                createApiHub(IDSCHttpClient.class).Shutdown(new DeviceInfo(context).TryGetMac())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new RxApkHttpObserver<ApkHttpResult<Object>>() {
                            // Both handlers are empty, so the caller never learns whether the
                            // shutdown call arrived.
                            @Override
                            public void onError(RxApkHttpException e) {

                            }

                            @Override
                            public void onNext(ApkHttpResult<Object> result) {

                            }
                        });
            }
        }, t -> {
        });


    }


    /**
     * Gets the record for a connection code; the nested subscriptions run when the returned
     * Observable is subscribed, not when this method is called.
     */
    public Observable<GetByPjCodeResult> GetByPjCode(String pjCode) {

        // Emits one result and completes. An unsuccessful response, or an unsuccessful JWTAnth2
        // result, becomes an RxApkHttpException with code -1.
        return Observable.create(emitter -> {
            JWTAnth2().subscribe(rx -> {
                if (rx.isSuccess()) {
                    // The interface proxy is created anew for every request via createApiHub.
                    createApiHub(IDSCHttpClient.class).GetByPjCode(pjCode)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new RxApkHttpObserver<ApkHttpResult<GetByPjCodeResult>>() {
                                @Override
                                public void onError(RxApkHttpException e) {
                                    emitter.onError(e);
                                }

                                @Override
                                public void onNext(ApkHttpResult<GetByPjCodeResult> result) {
                                    if (result.isSuccess()) {
                                        emitter.onNext(result.getResult());
                                        emitter.onComplete();
                                    } else {
                                        emitter.onError(new RxApkHttpException("获取连接码失败", -1));
                                    }

                                }
                            });
                } else {
                    emitter.onError(new RxApkHttpException("获取连接码失败", -1));
                }
            }, t -> {
                // An error from JWTAnth2 itself is passed on as is, not wrapped in
                // RxApkHttpException.
                emitter.onError(t);
            });
        });

    }

    /**
     * Emits and completes only for a successful response. An unsuccessful response, or an
     * unsuccessful JWTAnth2 result, becomes an RxApkHttpException with code -1.
     */
    public Observable<String> StartProjection(StartProjectionInput input) {
        return Observable.create(emitter -> {

            JWTAnth2().subscribe(r -> {

                if (r.isSuccess()) {
                    createApiHub(IDSCHttpClient.class).StartProjection(input)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new RxApkHttpObserver<ApkHttpResult<String>>() {
                                // Transport failures arrive already as RxApkHttpException through
                                // RxApkHttpObserver and are forwarded unchanged.
                                @Override
                                public void onError(RxApkHttpException e) {
                                    emitter.onError(e);
                                    emitter.onComplete();
                                }

                                @Override
                                public void onNext(ApkHttpResult<String> result) {

                                    // Only a successful reply emits the returned string; the
                                    // emitter then completes.
                                    if (result.isSuccess()) {
                                        emitter.onNext(result.getResult());
                                        emitter.onComplete();
                                    } else {
                                        emitter.onError(new RxApkHttpException("投屏记录失败", -1));
                                    }
                                }
                            });
                } else {
                    emitter.onError(new RxApkHttpException("投屏记录失败", -1));
                }
            }, t -> {
                emitter.onError(t);
            });
        });
    }

    /**
     * Records the start of a connection and emits the server's string result. Unlike the other
     * methods here, rejected replies and a failed JWTAnth2 result become a plain Exception, so
     * callers that test for RxApkHttpException or its code do not see these cases.
     */
    public Observable<String> StartConnect(StartConnectInput input) {

        return Observable.create(emitter -> {
            JWTAnth2().subscribe(r -> {

                if (r.isSuccess()) {
                    createApiHub(IDSCHttpClient.class).StartConnect(input)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new RxApkHttpObserver<ApkHttpResult<String>>() {
                                @Override
                                public void onError(RxApkHttpException e) {
                                    // Network errors, though, still come through as
                                    // RxApkHttpException.
                                    emitter.onError(e);
                                    emitter.onComplete();
                                }

                                @Override
                                public void onNext(ApkHttpResult<String> result) {

                                    if (result.isSuccess()) {
                                        emitter.onNext(result.getResult());
                                        emitter.onComplete();
                                    } else {
                                        emitter.onError(new Exception("连接记录失败"));
                                    }
                                }
                            });
                } else {
                    emitter.onError(new Exception("连接记录失败"));
                    emitter.onComplete();

                }
            }, t -> {
                emitter.onError(t);
            });
        });
    }

    /**
     * Fire and forget: the id is sent only after JWTAnth2 succeeds, and both the reply and any
     * error are ignored.
     */
    public void EndConnect(String connectId) {

        JWTAnth2().subscribe(r -> {

            if (r.isSuccess()) {
                createApiHub(IDSCHttpClient.class).EndConnect(connectId)
                        .subscribeOn(Schedulers.io())
                        .subscribe(r2 -> {


                        }, t -> {

                        });
            }
        }, t -> {

        });
    }

    /**
     * Same pattern as EndConnect, for a projection id.
     */
    public void EndProjection(String projectionId) {

        JWTAnth2().subscribe(r -> {

            if (r.isSuccess()) {
                createApiHub(IDSCHttpClient.class).EndProjection(projectionId)
                        .subscribeOn(Schedulers.io())
                        .subscribe(r2 -> {


                        }, t -> {

                        });

            }
        }, t -> {

        });

    }

    /**
     * An unsuccessful response, or an unsuccessful JWTAnth2 result, becomes an
     * RxApkHttpException with code -1.
     */
    public Observable<StartUpResult> StartUp(String name, String ip, String port) {

        // Deferred like GetByPjCode: each subscription repeats the JWTAnth2 check and the start-up
        // request.
        return Observable.create(emitter -> {

            JWTAnth2().subscribe(r -> {


                if (r.isSuccess()) {
                    // StartUpInput is built inside the JWTAnth2 callback from the context plus the
                    // given name, ip and port strings.
                    createApiHub(IDSCHttpClient.class).StartUp(new StartUpInput(context, name, ip, port))

                            .subscribeOn(Schedulers.io())
                            .subscribe(new RxApkHttpObserver<ApkHttpResult<StartUpResult>>() {
                                @Override
                                public void onError(RxApkHttpException e) {
                                    emitter.onError(e);
                                    emitter.onComplete();
                                }

                                @Override
                                public void onNext(ApkHttpResult<StartUpResult> result) {
                                    // A reply whose isSuccess is false turns into the error below
                                    // even though the call itself went through.
                                    if (result.isSuccess()) {
                                        emitter.onNext(result.getResult());
                                        emitter.onComplete();
                                    } else {
                                        emitter.onError(new RxApkHttpException("设备启动失败", -1));
                                    }
                                }
                            });
                } else {
                    emitter.onError(new RxApkHttpException("设备启动失败", -1));
                }
            }, t -> {
                emitter.onError(t);
            });
        });


    }


}
