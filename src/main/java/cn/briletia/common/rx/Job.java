package cn.briletia.common.rx;

import android.os.Handler;

import cn.briletia.common.AppGlobals;
import cn.briletia.common.rx.inner.RxExecutors;

import rx.e;
import rx.f;
import rx.g;
import rx.h.a_2;
import rx.h.b_2;

public abstract class Job<T> implements IJob<T>, rx.b_2.e<T> {
  private JobSubscription subscription;
  private rx.b_2<T> observable;
  private IJob.Status status = IJob.Status.IDLE;
  private final Object lock = new Object();
  protected static final Handler mainHandler = AppGlobals.getMainHandler();

  /**
   * The chain is built once under this lock and reused, so every caller gets the same one.
   */
  public rx.b_2<T> getObservable() {
    if (observable != null) {
      return observable;
    }

    synchronized (this) {
      if (observable != null) {
        return observable;
      }
      e subscribeScheduler = getSubscribeScheduler();
      e observeScheduler = getObserveScheduler();
      observable = rx.b_2.a(this);
      // A scheduler is applied only when the subclass returns a non-null one.
      if (subscribeScheduler != null) {
        observable = observable.b(subscribeScheduler);
      }
      if (observeScheduler != null) {
        observable = observable.a(observeScheduler);
      }

      observable = observable
          .b(new a_2() {
            @Override
            public void call() {
              setStatus(Status.RUNNING);
              final a_2 onStart = getOnStart();
              if (onStart != null) {
                // onStart is posted to the main thread, so it runs after this action returns
                // rather than inline.
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    onStart.call();
                  }
                });
              }
            }
          })
          .b(new b_2<T>() {
            @Override
            public void call(T t) {
              b_2<T> onNext = getOnNext();
              if (onNext != null) {
                onNext.call(t);
              }
            }
          })
          .a(new a_2() {

            @Override
            public void call() {
              // The status is set before the callback runs, so the callback already sees
              // COMPLETED.
              setStatus(Status.COMPLETED);
              a_2 onCompleted = getOnCompleted();
              if (onCompleted != null) {
                onCompleted.call();
              }
            }
          })
          .a(new b_2<Throwable>() {
            @Override
            public void call(Throwable e) {
              setStatus(Status.ERROR);
              b_2<Throwable> onError = getOnError();
              if (onError != null) {
                onError.call(e);
              }
            }
          });
    }

    return observable;
  }

  /**
   * Null is ignored and the current status is kept.
   */
  protected void setStatus(Status status) {
    if (status == null) return;
    synchronized (lock) {
      this.status = status;
    }
  }

  /**
   * Only a RUNNING job is refused; a finished job may run again, and its earlier subscription is
   * cancelled first.
   */
  public void execute() {
    if (status.isRunning()) {
      throw new IllegalStateException("Job can not be executed twice. "
          + "Invoke getStatus() or isFinished() to check the status before execution.");
    }

    final JobSubscription jobSubscription;
    synchronized (lock) {
      if (subscription != null && !subscription.isUnsubscribed()) {
        subscription.unsubscribe();
      }
      // The new subscription exists before the background run starts, so a later execute or
      // unsubscribe can cancel it even before attach.
      jobSubscription = subscription = new JobSubscription();
      setStatus(Status.RUNNING);
    }

    RxExecutors.executor.execute(new Runnable() {
      @Override
      public void run() {
        // Results reach the callbacks; the subscriber used here ignores them.
        jobSubscription.attach(subscribeSilently());
      }
    });
  }

  protected a_2 getOnCompleted() {
    return null;
  }

  protected abstract a_2 getOnStart();

  protected abstract b_2<T> getOnNext();

  protected abstract b_2<Throwable> getOnError();

  protected abstract e getSubscribeScheduler();


  protected abstract e getObserveScheduler();

  protected g subscribeSilently() {
    return getObservable().a(new f<T>() {
      @Override
      public void onCompleted() { }
      @Override
      public void onError(Throwable e) { }
      @Override
      public void onNext(T t) { }
    });
  }
}
