package cn.com.lorlatra.model;

/**
 * The plain server answer {"code": 0, "message": "..."}; code 0 means success. Also the answer of
 * the location upload, page log upload, device bind and hot-update report requests.
 */
public class BaseResult {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message='" + message + "'}";
    }
}
