/*
 * Retrofit call that uploads a multipart body and returns UploadFileResult directly, without the
 * ApkHttpResult wrapper.
 */
package cn.veldera.lib.wozapi.i;

import cn.veldera.lib.wozapi.model.UploadFileResult;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IRxUploadFileClient {
    @POST("/File/Upload")
    Observable<UploadFileResult>
    OfficeFile(@Body MultipartBody file);
}
