/*
 * Retry policy for retryWhen that resubscribes after a fixed delay on transport-level errors, up
 * to a set limit.
 */
package cn.veldera.lib.wozapi.auxiliary;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class RxRetryWithDelay implements Function<Observable<Throwable>, Observable<?>> {
    private final int maxRetries;
    private final int delayMillis;
    /**
     * Counts over the instance's whole lifetime and is never reset, so subscriptions that reuse
     * one instance share a single retry budget.
     */
    private int retryCount;

    public RxRetryWithDelay(int maxRetries, int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
    }

    @Override
    public Observable<?> apply( Observable<Throwable> attempts) {
        return attempts.flatMap(new Function<Throwable, Observable<?>>() {
            @Override
            public Observable<?> apply(Throwable e) {
                // API errors already classified by the interceptor fail at once, without any
                // retry.
                if ((e instanceof RxApkHttpException)) {
                    return Observable.error(e);
                }
                // With maxRetries 2, the first two errors each wait delayMillis and then
                // resubscribe; the third is passed on.
                if (++retryCount <= maxRetries) {
                    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(e);
            }
        });
    }
}
