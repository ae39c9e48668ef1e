/*
 * Generic envelope for JSON API responses: the payload of type T sits in result, next to a success
 * flag, an error object, a target URL and an unauthorized flag, and unknown fields are ignored.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApkHttpResult<T> {
    private T result;
    private String targetUrl;
    private boolean success;
    private ApkHttpError error;
    private boolean unAuthorizedRequest;
    private boolean abpFlag;

    public ApkHttpError getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUnAuthorizedRequest() {
        return unAuthorizedRequest;
    }

    /**
     * Jackson names properties after accessors, so is__abp and set__abp bind the JSON key __abp to
     * the private field abpFlag, whose own name never appears in the JSON.
     */
    public boolean is__abp() {
        return abpFlag;
    }

    public void setError(ApkHttpError error) {
        this.error = error;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setUnAuthorizedRequest(boolean unAuthorizedRequest) {
        this.unAuthorizedRequest = unAuthorizedRequest;
    }

    public void set__abp(boolean abpFlag) {
        this.abpFlag = abpFlag;
    }
}
