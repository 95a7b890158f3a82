/*
 * Job contract holding only the lifecycle Status; COMPLETED, ERROR and CANCELED count as finished,
 * IDLE and RUNNING do not.
 */
package cn.briletia.common.rx;

public interface IJob<T> {

  enum Status {
    IDLE, RUNNING, COMPLETED, ERROR, CANCELED;

    public boolean isFinished() {
      return this == COMPLETED || this == ERROR || this == CANCELED;
    }

    public boolean isRunning() {
      return this == RUNNING;
    }
  }
}
