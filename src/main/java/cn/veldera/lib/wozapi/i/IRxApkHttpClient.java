/*
 * Retrofit declarations for app installation and support: support configuration, latest version,
 * install authorization, app configuration and device data upload.
 */
package cn.veldera.lib.wozapi.i;

import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model.ApkVersionModel;
import cn.veldera.lib.wozapi.model.AppInstallInput;
import cn.veldera.lib.wozapi.model.AppSupportCfg;
import cn.veldera.lib.wozapi.model.DeviceInfoInput;
import cn.veldera.lib.wozapi.model2.DpsAppNetCfg;
import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths that start with a slash resolve against the host root and ignore any path in the base URL,
 * unlike the relative ones. SetDeviceInfo returns a bare Object instead of an ApkHttpResult, and
 * GetAppCfg sends its secret as a query parameter, so it appears in the request URL.
 */
public interface IRxApkHttpClient {

    /**
     * 返回支持配置，该配置信息在注册的时候确定
     *
     * @param appId
     * @return
     */
    @GET("/api/services/app/AppInstall/GetAppSupportCfg")
    Observable<ApkHttpResult<AppSupportCfg>> GetAppSupportCfg(@Query("appId") String appId);

    /**
     * 返回最新的修订信息
     *
     * @param appId
     * @return
     */
    @GET("api/services/app/AppVersion/GetLastVersion")
    Observable<ApkHttpResult<ApkVersionModel>> GetLastVersion(@Query("appId") String appId);


    /**
     * 提交串口验证信息，返回连接所需的各类信息
     *
     * @return
     */
    @POST("api/services/app/AppInstall/PostAuth")
    Observable<ApkHttpResult<DpsAppNetInfo>> Install(@Body AppInstallInput ai);

    /**
     * 获取配置信息
     *
     * @param appId
     * @param jwtSecret
     * @return
     */
    @GET("api/services/app/AppInstall/GetAppCfg")
    Observable<ApkHttpResult<DpsAppNetCfg>> GetAppCfg(@Query("appId") String appId, @Query("secret") String jwtSecret);

    /**
     * 收集数据
     *
     * @param deviceInfoInput
     * @return
     */
    @POST("/api/services/app/DeviceInfo/Create")
    Observable<Object> SetDeviceInfo(@Body DeviceInfoInput deviceInfoInput);
}
