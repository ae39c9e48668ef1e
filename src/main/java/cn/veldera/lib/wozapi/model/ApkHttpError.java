/*
 * Holds the error part of a JSON API response, which Jackson fills through the setters; unknown
 * JSON fields are skipped rather than failing the mapping.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApkHttpError {
    private int code;
    private String message;
    /**
     * Typed Object, so Jackson stores whatever structure the JSON holds here, such as maps, lists
     * or plain values.
     */
    private Object details;
    private Object validationErrors;

    public int getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }

    public String getMessage() {
        return message;
    }

    public Object getValidationErrors() {
        return validationErrors;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDetails(Object details) {
        this.details = details;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValidationErrors(Object validationErrors) {
        this.validationErrors = validationErrors;
    }
}
