/*
 * Base RxJava observer for API calls that funnels every error into the abstract
 * onError(RxApkHttpException), so subclasses handle a single error type.
 */
package cn.veldera.lib.wozapi.auxiliary;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.SocketTimeoutException;

public abstract class RxApkHttpObserver<T> implements Observer<T> {
    public RxApkHttpObserver() {
    }

    public void onComplete() {
    }

    public void onSubscribe(Disposable d) {
    }

    /**
     * Timeouts map to code 500 with a fixed timeout message, and any other throwable that is not
     * already an API error maps to 404 with its localized message.
     */
    public void onError( Throwable e) {
        if (e instanceof RxApkHttpException) {
            this.onError((RxApkHttpException)e);
        } else if (e instanceof SocketTimeoutException) {
            this.onError(new RxApkHttpException("请求超时", 500));
        } else {
            this.onError(new RxApkHttpException(e.getLocalizedMessage(), 404));
        }

    }

    public abstract void onError( RxApkHttpException e);
}
