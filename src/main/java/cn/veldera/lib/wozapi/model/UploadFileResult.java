/*
 * Result of a file upload: a success flag, an error message and a file name, all held in private
 * fields and reached through accessors.
 */
package cn.veldera.lib.wozapi.model;

public class UploadFileResult {
    private boolean success;

    private String errorMesg;

    private String fileName;

    public String getErrorMesg() {
        return errorMesg;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorMesg(String mesg) {
        this.errorMesg = mesg;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The setter is named setIsSuccess while the getter is isSuccess, so bean introspection sees
     * the writable property as isSuccess and the readable one as success.
     */
    public void setIsSuccess(boolean success) {
        this.success = success;
    }
}
