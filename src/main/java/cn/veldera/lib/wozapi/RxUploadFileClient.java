/*
 * Uploads files as multipart forms through its own Retrofit service built at construction. Every
 * file goes in a part named "files", wrapped in an UploadFileRequestBody that is handed the
 * caller's observer. The request runs on the io scheduler, and the result is delivered to that
 * same observer on the Android main thread. Unlike the other clients, it does not use
 * ApiHttpClientBase or JWTAnth2.
 */
package cn.veldera.lib.wozapi;

import cn.veldera.lib.wozapi.i.IRxUploadFileClient;
import cn.veldera.lib.wozapi.model.FileUploadObserver;
import cn.veldera.lib.wozapi.model.UploadFileRequestBody;
import cn.veldera.lib.wozapi.model.UploadFileResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RxUploadFileClient {

    private IRxUploadFileClient uploadService;

    public RxUploadFileClient(){

        initService();

    }
    /**
     * The body is made by the caller so upLoadFile can attach the observer before the part is
     * added.
     */
    private MultipartBody buildSinglePart(File file, RequestBody requestBody) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("files", file.getName(), requestBody);

            builder.setType(MultipartBody.FORM);

        return builder.build();
    }

    /**
     * All files share one listener; an empty list has no parts, and OkHttp's
     * MultipartBody.Builder.build throws IllegalStateException for that.
     */
    private static MultipartBody buildMultiPart(List<File> files, FileUploadObserver<UploadFileResult> listener) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        for (File f : files) {
            RequestBody requestBody = new UploadFileRequestBody(f, listener);
            builder.addFormDataPart("files", f.getName(), requestBody);
        }
        builder.setType(MultipartBody.FORM);

        return builder.build();
    }

    private void initService(){

        // Plain OkHttp client with default timeouts and no interceptors; replies are parsed by
        // Jackson and returned as RxJava 2 types.
        OkHttpClient httpClient =  new OkHttpClient.Builder()
                .build();
        Retrofit retrofit = new Retrofit.Builder().client(httpClient)
                .baseUrl("http://files.example")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        uploadService = retrofit.create(IRxUploadFileClient.class);
    }



    public void upLoadFile(File file, FileUploadObserver<UploadFileResult> fileUploadObserver) {

        RequestBody requestBody = new UploadFileRequestBody(file, fileUploadObserver);
        uploadService.OfficeFile(buildSinglePart(file, requestBody))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileUploadObserver);
    }

    /**
     * One request carries every file in the list.
     */
    public void upLoadFiles(List<File> files, FileUploadObserver<UploadFileResult> fileUploadObserver) {
        // 构造MultipartBody对象
        uploadService.OfficeFile(buildMultiPart(files, fileUploadObserver))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileUploadObserver);
    }







}
