/*
 * Exception for API failures that carries an ErrorResp with a code and error text. The message and
 * ErrorResp constructors fill mError at once; the Throwable ones leave it null, so getError builds
 * one on first call from the exception's code and message.
 */
package cn.briletia.common.exception;

import cn.briletia.common.util.StringUtils;

public class APIException extends CustomException {

    private static final long serialVersionUID = 1L;

    private static final int MAX_MSG_SIZE = 256;

    private ErrorResp mError;

    public APIException(ErrorResp error) {
        super(error.code, error.error);
        mError = error;
    }

    public final ErrorResp getError() {
        if (mError == null) {
            mError = new ErrorResp();
            mError.setCode(getCode());
            mError.setDetail(getMessage());
            mError.setError(getMessage());
        }
        return mError;
    }

	/**
	 * Code is -1; only the exception message goes through StringUtils.truncate with MAX_MSG_SIZE,
	 * while the ErrorResp keeps msg as given.
	 */
	public APIException(String msg) {
		super(StringUtils.truncate(msg, MAX_MSG_SIZE));
		mError = new ErrorResp();
		mError.setCode(-1);
		mError.setError(msg);
	}

	public APIException(String msg, int code) {
		super(code, StringUtils.truncate(msg, MAX_MSG_SIZE));
		mError = new ErrorResp();
		mError.setCode(code);
		mError.setError(msg);
	}

	public APIException(Throwable throwable) {
		super(throwable);
	}

	public APIException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
