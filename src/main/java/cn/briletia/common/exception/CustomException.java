/*
 * Checked exception that pairs a message or cause with an int error code, which only the
 * two-argument constructor and setCode set.
 */
package cn.briletia.common.exception;

/**
 * Base of the app's exceptions; carries an error code beside the message.
 */
public class CustomException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when built with any of the other constructors.
     */
    private int code;

    public CustomException(String msg) {
        super(msg);
    }

    public CustomException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public CustomException(Throwable throwable) {
        super(throwable);
    }

    public CustomException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
