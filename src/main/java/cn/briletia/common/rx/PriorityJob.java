/*
 * Job driven by a subclass's compute method, with settable schedulers and callbacks; by default it
 * computes on the computation scheduler and delivers on the main thread. call runs compute once on
 * the subscribing thread, emits the result and then completes, or sends any Throwable to onError.
 */
package cn.briletia.common.rx;

import android.os.Process;

import cn.briletia.common.rx.inner.scheduler.Schedulers;
import cn.briletia.common.util.ThreadPriority;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;

public abstract class PriorityJob<T> extends Job<T> {

  private Scheduler subscribeScheduler = Schedulers.computation();
  private Scheduler observeScheduler = Schedulers.mainThread();
  /**
   * MIN_VALUE is below THREAD_PRIORITY_URGENT_AUDIO, so call leaves the thread priority alone
   * while this value stands.
   */
  private int priority = Integer.MIN_VALUE;

  private Action0 onStartAction;
  private Action1<T> onNextAction;
  private Action1<Throwable> onErrorAction;

  protected abstract T compute() throws Throwable;

  @Override
  public final void call(Subscriber<? super T> subscriber) {
    int targetPriority = priority;
    int currentPriority = ThreadPriority.current();
    // The priority changes only when ThreadPriority.isFixed() is false, the target differs from
    // the current value and lies from URGENT_AUDIO to LOWEST; the old value is set back after
    // compute.
    boolean changePriority = !ThreadPriority.isFixed()
        && targetPriority != currentPriority
        && targetPriority >= Process.THREAD_PRIORITY_URGENT_AUDIO
        && targetPriority <= Process.THREAD_PRIORITY_LOWEST;

    if (changePriority) {
      Process.setThreadPriority(targetPriority);
    }

    try {
      subscriber.onNext(compute());
      subscriber.onCompleted();
    } catch (Throwable t) {
      subscriber.onError(t);
    }

    if (changePriority) {
      Process.setThreadPriority(currentPriority);
    }
  }

  @Override
  protected final Scheduler getSubscribeScheduler() {
    return subscribeScheduler;
  }

  @Override
  protected final Scheduler getObserveScheduler() {
    return observeScheduler;
  }

  @Override
  protected Action0 getOnStart() {
    return onStartAction;
  }

  @Override
  protected Action1<T> getOnNext() {
    setStatus(Status.COMPLETED);
    return onNextAction;
  }

  @Override
  protected Action1<Throwable> getOnError() {
    return onErrorAction;
  }


  @Override
  public final Observable<T> getObservable() {
    return super.getObservable();
  }

  public PriorityJob<T> setOnNext(Action1<T> next) {
    onNextAction = next;
    return this;
  }

  /**
   * A null scheduler is ignored, keeping the current one.
   */
  public PriorityJob<T> setSubscribeScheduler(Scheduler subscribeScheduler) {
    if (subscribeScheduler != null) {
      this.subscribeScheduler = subscribeScheduler;
    }
    return this;
  }
}
