/*
 * Adapts an RxJava Observer to upload callbacks: onNext reports success, onError reports failure,
 * onComplete does nothing, and byte counts become a percentage.
 */
package cn.veldera.lib.wozapi.model;

import io.reactivex.Observer;

public abstract class FileUploadObserver<T> implements Observer<T> {
    public abstract void onProgress(int progress);

    public abstract void onUploadFail(Throwable e);

    public abstract void onUploadSuccess(T t);

    public void onProgressChange(long bytesWritten, long contentLength) {
        // The percentage is computed in long before the int cast, so 512 of 2048 bytes gives 25; a
        // contentLength of 0 throws ArithmeticException.
        onProgress((int) (100 * bytesWritten / contentLength));
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        onUploadFail(e);
    }

    @Override
    public void onNext(T t) {
        onUploadSuccess(t);
    }
}
