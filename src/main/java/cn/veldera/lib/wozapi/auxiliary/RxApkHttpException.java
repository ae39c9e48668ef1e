/*
 * Unchecked exception holding an error message and an HTTP-style status code, thrown by
 * RxApkHttpInterceptor and built by RxApkHttpObserver.
 */
package cn.veldera.lib.wozapi.auxiliary;

public class RxApkHttpException extends RuntimeException {
    public String eMessage;
    public int eCode;

    public RxApkHttpException(String eMessage, int eCode) {
        super(eMessage);
        this.eMessage = eMessage;
        this.eCode = eCode;
    }
}
