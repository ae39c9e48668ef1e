/*
 * Builds Retrofit service proxies and obtains a bearer token for them. The constructor loads
 * cached token state from AuthTokenCache and builds an authentication proxy with createApiHub.
 * JWTAnth2 rereads the cache and either emits an immediate success, or posts the configured name
 * and password and stores the returned token and expiry on success. The token fields are shared
 * between these steps. createApiHub copies the token into its interceptor when the proxy is built,
 * so a proxy built before a token was obtained keeps sending requests without an Authorization
 * header.
 */
package cn.veldera.lib.wozapi.auxiliary;

import android.content.Context;

import cn.veldera.lib.wozapi.i.IApiHttpClientBase;
import cn.veldera.lib.wozapi.info.ApiServiceInfo;
import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model.AuthTokenModel;
import cn.veldera.lib.wozapi.model.JwtAuthInput;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ApiHttpClientBase {

    protected Context context;
    protected ApiServiceInfo serviceInfo;
    protected boolean tokenValid;
    protected String token;
    protected AuthTokenCache tokenCache;
    private IApiHttpClientBase baseClient;

    /**
     * Token state is read from AuthTokenCache here and again by each JWTAnth2; serviceInfo must be
     * set before createApiHub, which reads its URL.
     */
    public ApiHttpClientBase(Context context) {
        this.context = context;
        tokenCache = new AuthTokenCache();
        tokenValid = tokenCache.isEffective(context);
        token = tokenCache.getToken(context);
        serviceInfo = new ApiServiceInfo(context);

        // Built with the token held at construction; a later refresh by JWTAnth2 does not change
        // the header this proxy sends.
        baseClient = createApiHub(IApiHttpClientBase.class);
    }

    public Observable<ApkHttpResult<AuthTokenModel>> JWTAnth2() {
        Observable<ApkHttpResult<AuthTokenModel>> result = null;
        tokenValid = tokenCache.isEffective(context);
        token = tokenCache.getToken(context);
        if (tokenValid) {
            // The emitted result holds a new, empty AuthTokenModel rather than the cached token,
            // so callers that need the token must read the token field instead.
            result = Observable.create(emitter -> {
                AuthTokenModel tokenModel = new AuthTokenModel();
                ApkHttpResult<AuthTokenModel> authTokenModelApkHttpResult = new ApkHttpResult<>();
                authTokenModelApkHttpResult.setResult(tokenModel);
                authTokenModelApkHttpResult.setSuccess(true);
                emitter.onNext(authTokenModelApkHttpResult);
                emitter.onComplete();
            });
        } else {
            JwtAuthInput jwtAuthInput = new JwtAuthInput();
            jwtAuthInput.setUserNameOrEmailAddress(serviceInfo.getName());
            jwtAuthInput.setPassword(serviceInfo.getPassword());
            jwtAuthInput.setRememberClient(true);

            // The request runs on the io scheduler, and the doOnNext update below happens only
            // when a caller subscribes.
            result = baseClient.Auth(jwtAuthInput)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(res -> {
                        // A response whose isSuccess is false leaves tokenValid, token and the
                        // stored cache unchanged.
                        if (res.isSuccess()) {
                            tokenValid = true;
                            AuthTokenModel model = res.getResult();
                            token = model.AccessToken;
                            tokenCache.setToken(context, token, model.ExpireInSeconds);
                        }
                    });
        }
        return result;
    }

    public <T> T createApiHub(Class<T> clz) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new RxApkHttpInterceptor(tokenValid?token:""));
        OkHttpClient apiClient = builder.build();
        return (new Retrofit.Builder()).client(apiClient).baseUrl(this.serviceInfo.getUrl()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(JacksonConverterFactory.create()).build().create(clz);
    }
}
