/*
 * OkHttp interceptor that adds a JSON content type to each request, plus a bearer Authorization
 * header when a token was given. It then turns failed calls into RxApkHttpException, so observers
 * see one error type that carries a status code.
 */
package cn.veldera.lib.wozapi.auxiliary;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RxApkHttpInterceptor implements Interceptor {
    String token;

    public RxApkHttpInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept( Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // addHeader appends rather than replaces, so a request that already carries Content-Type
        // ends up with two values.
        Request.Builder builder = originalRequest.newBuilder().addHeader("Content-Type", "application/json");
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization","Bearer "+token);
        }

        Request authorised = builder.build();

        Response originalResponse;
        try {
            originalResponse = chain.proceed(authorised);
            if (!originalResponse.isSuccessful()) {
                int status = originalResponse.code();
                if (200 < status || status > 300) {
                    ResponseBody errorBody = originalResponse.body();
                    // For example, a 404 whose body is {"error":{"message":"x"}} becomes
                    // RxApkHttpException("x", 404).
                    throw new RxApkHttpException(this.getErrorMsg(errorBody), status);
                }
            }
        } catch (RxApkHttpException httpException) {
            // keep the server's status code
            throw httpException;
        } catch (Exception proceedException) {
            // Failures from proceed itself, such as a connection error, are reported with code 503
            // and the underlying message.
            throw new RxApkHttpException(proceedException.getMessage(), 503);
        }

        return originalResponse;
    }

    /**
     * Reads the whole body as text and returns error.message from it; if the body cannot be read
     * or is not JSON of that shape, the caught exception's own message is returned.
     */
    public static String getErrorMsg(ResponseBody errorBody) {
        String errorMsg = null;

        try {
            String body = new String(errorBody.bytes());

            JSONTokener tokener = new JSONTokener(body);
            JSONObject errorObject = (new JSONObject(tokener)).getJSONObject("error");
            if (errorObject != null) {
                errorMsg = errorObject.getString("message");
            }
        } catch (IOException ioException) {
            errorMsg = ioException.getMessage();
        } catch (JSONException jsonException) {
            errorMsg = jsonException.getMessage();
        }

        return errorMsg;
    }
}
