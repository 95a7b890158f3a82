/*
 * Subscription that can be cancelled before its real Subscription exists: an early unsubscribe is
 * remembered and applied when attach supplies the delegate. Once attached, isUnsubscribed reports
 * the delegate's state; a null attach is ignored.
 */
package cn.briletia.common.rx;

import rx.Subscription;

public class JobSubscription implements Subscription {
  private Subscription delegate;
  private boolean unsubscribed = false;

  synchronized void attach(Subscription subscription) {
    if (subscription == null) {
      return;
    }
    if (unsubscribed) {
      subscription.unsubscribe();
    }
    this.delegate = subscription;
  }

  @Override
  public synchronized boolean isUnsubscribed() {
    if (delegate != null) {
      return delegate.isUnsubscribed();
    }
    return unsubscribed;
  }

  @Override
  public synchronized void unsubscribe() {
    unsubscribed = true;
    if (delegate != null) {
      this.delegate.unsubscribe();
    }
  }
}
