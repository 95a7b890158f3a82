package cn.briletia.common.rx;

import android.os.Process;

import cn.briletia.common.rx.inner.scheduler.Schedulers;
import cn.briletia.common.util.ThreadPriority;

import rx.e;
import rx.f;

public abstract class PriorityJob<T> extends Job<T> {

  private e subscribeScheduler = Schedulers.computation();
  private e observeScheduler = Schedulers.mainThread();
  /**
   * MIN_VALUE lies outside the accepted range, so by default the thread priority is left
   * unchanged.
   */
  private int priority = Integer.MIN_VALUE;

  private rx.h.a_2 onStartAction;
  private rx.h.b_2<T> onNextAction;
  private rx.h.b_2<Throwable> onErrorAction;

  protected abstract T compute() throws Throwable;

  @Override
  public final void call(f<? super T> subscriber) {
    int targetPriority = priority;
    int currentPriority = ThreadPriority.current();
    // Changes only when not fixed, different from now, and between URGENT_AUDIO (-19) and LOWEST
    // (19).
    boolean changePriority = !ThreadPriority.isFixed()
        && targetPriority != currentPriority
        && targetPriority >= Process.THREAD_PRIORITY_URGENT_AUDIO
        && targetPriority <= Process.THREAD_PRIORITY_LOWEST;

    if (changePriority) {
      Process.setThreadPriority(targetPriority);
    }

    // Anything thrown by compute, onNext or onCompleted is passed to onError.
    try {
      subscriber.onNext(compute());
      subscriber.onCompleted();
    } catch (Throwable t) {
      subscriber.onError(t);
    }

    if (changePriority) {
      // Restores the priority read before compute, since the thread may be reused.
      Process.setThreadPriority(currentPriority);
    }
  }

  @Override
  protected final e getSubscribeScheduler() {
    return subscribeScheduler;
  }

  @Override
  protected final e getObserveScheduler() {
    return observeScheduler;
  }

  @Override
  protected rx.h.a_2 getOnStart() {
    return onStartAction;
  }

  @Override
  protected rx.h.b_2<T> getOnNext() {
    setStatus(Status.COMPLETED);
    return onNextAction;
  }

  @Override
  protected rx.h.b_2<Throwable> getOnError() {
    return onErrorAction;
  }


  @Override
  public final rx.b_2<T> getObservable() {
    return super.getObservable();
  }

  public PriorityJob<T> setOnNext(rx.h.b_2<T> next) {
    onNextAction = next;
    return this;
  }

  public PriorityJob<T> setSubscribeScheduler(e subscribeScheduler) {
    if (subscribeScheduler != null) {
      this.subscribeScheduler = subscribeScheduler;
    }
    return this;
  }
}
