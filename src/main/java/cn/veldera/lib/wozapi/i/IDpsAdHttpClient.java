/*
 * Retrofit calls that fetch TV banner entries and report clicks on them.
 */
package cn.veldera.lib.wozapi.i;

import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model2.DpsAd.AdClikInput;
import cn.veldera.lib.wozapi.model2.DpsAd.OpenAdInfo;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * 闪屏广告
 */
public interface IDpsAdHttpClient {
    /**
     * Banner entries arrive as an array inside the ApkHttpResult wrapper.
     */
    @GET("api/services/app/OpenAd/GetTvBanner")
    Observable<ApkHttpResult<OpenAdInfo[]>> GeBanner();

    @POST("api/services/app/OpenAd/AdClick")
    Observable<ApkHttpResult<Object>> AdClik(@Body AdClikInput input);
}
