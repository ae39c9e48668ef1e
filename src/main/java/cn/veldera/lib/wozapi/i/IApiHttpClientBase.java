/*
 * Retrofit endpoint that exchanges a user name and password for an access token;
 * ApiHttpClientBase.JWTAnth2 calls it and caches the result.
 */
package cn.veldera.lib.wozapi.i;

import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model.AuthTokenModel;
import cn.veldera.lib.wozapi.model.JwtAuthInput;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/***
 * 支持账号密码
 */
public interface IApiHttpClientBase {
    @POST("api/TokenAuth/Authenticate")
    Observable<ApkHttpResult<AuthTokenModel>> Auth(@Body JwtAuthInput authInput);
}
