/*
 * Wraps a unit of work as a lazily built, shared RxJava Observable whose hooks track an
 * IJob.Status and forward events to callbacks that subclasses supply. execute refuses to start
 * while RUNNING, replaces any earlier subscription with a fresh JobSubscription, then subscribes
 * on RxExecutors.executor and attaches the result to it. Status is guarded by lock, while the
 * chain is built under the object's own monitor; the two are separate.
 */
package cn.briletia.common.rx;

import android.os.Handler;

import cn.briletia.common.AppGlobals;
import cn.briletia.common.rx.inner.RxExecutors;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

public abstract class Job<T> implements IJob<T>, Observable.OnSubscribe<T> {
  private JobSubscription subscription;
  private volatile Observable<T> observable;
  private IJob.Status status = IJob.Status.IDLE;
  private final Object lock = new Object();
  protected static final Handler mainHandler = AppGlobals.getMainHandler();

  /**
   * The chain is built once under this lock and reused, so every caller gets the same one. It is
   * published only when whole, so a caller outside the lock never sees it half built.
   */
  public Observable<T> getObservable() {
    if (observable != null) {
      return observable;
    }

    synchronized (this) {
      if (observable != null) {
        return observable;
      }
      Scheduler subscribeScheduler = getSubscribeScheduler();
      Scheduler observeScheduler = getObserveScheduler();
      Observable<T> chain = Observable.create(this);
      // subscribeOn comes before observeOn: the work runs on the subscribe scheduler, and the
      // hooks added below, placed after observeOn, see events on the observe scheduler. A null
      // scheduler leaves its step out.
      if (subscribeScheduler != null) {
        chain = chain.subscribeOn(subscribeScheduler);
      }
      if (observeScheduler != null) {
        chain = chain.observeOn(observeScheduler);
      }

      observable = chain
          .doOnSubscribe(new Action0() {
            @Override
            public void call() {
              setStatus(Status.RUNNING);
              final Action0 onStart = getOnStart();
              if (onStart != null) {
                // onStart is posted rather than run inline, so it fires on the main thread
                // whatever thread subscribes.
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    onStart.call();
                  }
                });
              }
            }
          })
          .doOnNext(new Action1<T>() {
            @Override
            public void call(T t) {
              Action1<T> onNext = getOnNext();
              if (onNext != null) {
                onNext.call(t);
              }
            }
          })
          .doOnCompleted(new Action0() {

            @Override
            public void call() {
              setStatus(Status.COMPLETED);
              Action0 onCompleted = getOnCompleted();
              if (onCompleted != null) {
                onCompleted.call();
              }
            }
          })
          .doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
              setStatus(Status.ERROR);
              Action1<Throwable> onError = getOnError();
              if (onError != null) {
                onError.call(e);
              }
            }
          });
    }

    return observable;
  }

  protected void setStatus(Status status) {
    if (status == null) return;
    synchronized (lock) {
      this.status = status;
    }
  }

  public IJob.Status getStatus() {
    synchronized (lock) {
      return status;
    }
  }

  public boolean isFinished() {
    return getStatus().isFinished();
  }

  /**
   * Status becomes RUNNING before the subscribe even starts, so a second execute right away
   * throws. A finished job may run again; the old subscription, if still live, is unsubscribed
   * first.
   */
  public void execute() {
    final JobSubscription jobSubscription;
    synchronized (lock) {
      if (status.isRunning()) {
        throw new IllegalStateException("Job can not be executed twice. "
            + "Invoke getStatus() or isFinished() to check the status before execution.");
      }
      if (subscription != null && !subscription.isUnsubscribed()) {
        subscription.unsubscribe();
      }
      jobSubscription = subscription = new JobSubscription();
      setStatus(Status.RUNNING);
    }

    // Subscribing happens off the calling thread; if the JobSubscription is unsubscribed before
    // this runs, attach cancels the new subscription at once.
    RxExecutors.executor.execute(new Runnable() {
      @Override
      public void run() {
        jobSubscription.attach(subscribeSilently());
      }
    });
  }

  protected Action0 getOnCompleted() {
    return null;
  }

  protected abstract Action0 getOnStart();

  protected abstract Action1<T> getOnNext();

  protected abstract Action1<Throwable> getOnError();

  protected abstract Scheduler getSubscribeScheduler();


  protected abstract Scheduler getObserveScheduler();

  /**
   * Subscribes with empty callbacks so an error ends in the doOnError hook instead of reaching a
   * subscriber that has no onError handler.
   */
  protected Subscription subscribeSilently() {
    return getObservable().subscribe(new Subscriber<T>() {
      @Override
      public void onCompleted() { }
      @Override
      public void onError(Throwable e) { }
      @Override
      public void onNext(T t) { }
    });
  }
}
