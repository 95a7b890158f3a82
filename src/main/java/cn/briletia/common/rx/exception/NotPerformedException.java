/*
 * Checked exception used during ordered multi-stage execution to report that the following stages
 * were not run. Its constructors take a message, a cause, or both.
 */
package cn.briletia.common.rx.exception;

/**
 * Note: 按顺序多级执行时抛出的异常，用来说明后续流程未执行
 *
 */
public class NotPerformedException extends Exception {
    public NotPerformedException() {}

    public NotPerformedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Takes the cause's message as its own, so a null cause fails here with a
     * NullPointerException.
     */
    public NotPerformedException(Throwable throwable) {
        super(throwable.getMessage(), throwable);
    }

    public NotPerformedException(String detailMessage) {
        super(detailMessage);
    }
}
