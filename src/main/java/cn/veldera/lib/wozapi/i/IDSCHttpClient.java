/*
 * Retrofit declarations for a device's working life cycle on the server: fetching connection
 * settings by project code, registering startup and shutdown, and opening or closing connections
 * and projections. Each call returns an Observable of ApkHttpResult, so nothing is sent until that
 * Observable is subscribed.
 */
package cn.veldera.lib.wozapi.i;

import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model.GetByPjCodeResult;
import cn.veldera.lib.wozapi.model.StartConnectInput;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.lib.wozapi.model.StartUpInput;
import cn.veldera.lib.wozapi.model.StartUpResult;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths have no leading slash, so Retrofit resolves them under the base URL's path. The DELETE
 * calls identify their target only by a query parameter, and the POST calls for connections and
 * projections return a String result.
 */
public interface IDSCHttpClient {
    //获取连接配置
    @GET("api/services/app/WorkingLifeCycle/GetByPjCode")
    Observable<ApkHttpResult<GetByPjCodeResult>> GetByPjCode( @Query("pjCode") String pjCode);

    //启动
    @POST("api/services/app/WorkingLifeCycle/CreateDevice")
    Observable<ApkHttpResult<StartUpResult>> StartUp(@Body StartUpInput startUpInput);

    //关机
    @DELETE("api/services/app/WorkingLifeCycle/DeleteShutdown")
    Observable<ApkHttpResult<Object>> Shutdown( @Query("mac") String mac);

    //连接
    @POST("api/services/app/WorkingLifeCycle/PostConnect")
    Observable<ApkHttpResult<String>> StartConnect( @Body StartConnectInput startConnectInput);

    //断开连接
    @DELETE("api/services/app/WorkingLifeCycle/DeleteConnect")
    Observable<ApkHttpResult<Object>> EndConnect( @Query("connectId")String connectId);

    //投屏
    @POST("api/services/app/WorkingLifeCycle/PostProjection")
    Observable<ApkHttpResult<String>> StartProjection( @Body StartProjectionInput startProjectionInput);

    //断开投屏
    @DELETE("api/services/app/WorkingLifeCycle/DeleteProjection")
    Observable<ApkHttpResult<Object>> EndProjection( @Query("projectionId")String projectionId);
}
