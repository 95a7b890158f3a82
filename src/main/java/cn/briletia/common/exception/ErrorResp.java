/*
 * Holds a numeric code, an error text and a detail text, read through the public fields and filled
 * through setters or directly.
 */
package cn.briletia.common.exception;

/**
 * Error body of a failed API call.
 */
public class ErrorResp {
    public int code;
    public String error;
    public String detail;

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
