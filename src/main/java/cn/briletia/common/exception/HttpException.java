/*
 * Marks a failed HTTP request, with its code picked at construction from network state: 21 when no
 * network is connected or AppGlobals.getContext() is null, 22 otherwise.
 */
package cn.briletia.common.exception;

import cn.briletia.common.AppGlobals;
import cn.briletia.common.net.NetUtil;

public class HttpException extends CustomException {
	public HttpException(String msg) {
		super(msg);
		init();
	}

    private void init() {
        if (!NetUtil.isNetworkAvailable(AppGlobals.getContext())) {
            // no network connection
            setCode(21);
        } else {
            // connected, but the request still failed
            setCode(22);
        }
    }

    public String getError() {
    	return "HttpException : " + getCause();
    }

	public HttpException(String message, Throwable throwable) {
		super(message, throwable);
		init();
	}

}
