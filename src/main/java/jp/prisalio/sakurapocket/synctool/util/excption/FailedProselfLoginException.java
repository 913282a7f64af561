/*
 * Checked exception for a failed login. After construction, setters can attach the server's
 * response body and status code. Until they are set, the body stays null and the code stays -1.
 */
package jp.prisalio.sakurapocket.synctool.util.excption;

public class FailedProselfLoginException extends Exception {
    private static final long serialVersionUID = 2733544502630995952L;

    public FailedProselfLoginException() {
        super();
    }

    public FailedProselfLoginException(String message) {
        super(message);
    }

    public FailedProselfLoginException(String message, Throwable cause) {
        super(message, cause);
    }

    public FailedProselfLoginException(Throwable cause) {
        super(cause);
    }


    /**
     * Package-private, so code in the same package can read or write it without the accessors.
     */
    String responseXML = null;

    /**
     * -1 means no response code was recorded.
     */
    int responseCode = -1;

    /**
     * @return responseXML
     */
    public String getResponseXML() {
        return responseXML;
    }

    /**
     * @param responseXML
     *          セットする responseXML
     */
    public void setResponseXML(String responseXML) {
        this.responseXML = responseXML;
    }

    /**
     * @return responseCode
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @param responseCode
     *          セットする responseCode
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
