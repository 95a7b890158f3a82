/*
 * RxJava Scheduler that runs actions by posting them to one Android Handler. Each worker tracks
 * its pending actions in a CompositeSubscription. schedule passes the action through the
 * registered hooks, posts it with the requested delay, and attaches a subscription that removes
 * the post from the Handler. Unsubscribing a worker therefore cancels the actions it has posted.
 * After that, schedule returns an already unsubscribed subscription without posting anything.
 */
package cn.briletia.common.rx.inner.scheduler;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import cn.briletia.common.rx.inner.plugin.PluginHolder;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public final class HandlerScheduler extends Scheduler {
    private final Handler handler;

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(this.handler);
    }

    static class HandlerWorker extends Scheduler.Worker {
        private final CompositeSubscription subscriptions = new CompositeSubscription();
        final Handler handler;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            if (this.subscriptions.isUnsubscribed()) {
                return Subscriptions.unsubscribed();
            }

            action = PluginHolder.getInstance().getHooks().onScheduleAction(action);
            final ScheduledAction scheduledAction = new ScheduledAction(action);
            // Linking the parent lets the ScheduledAction drop itself from the composite once it
            // has run or been unsubscribed, so finished actions do not accumulate.
            scheduledAction.addParent(this.subscriptions);
            this.subscriptions.add(scheduledAction);
            // The delay is truncated to whole milliseconds. For example, 500 microseconds becomes
            // 0 and is posted with no delay.
            this.handler.postDelayed(scheduledAction, unit.toMillis(delayTime));
            scheduledAction.add(Subscriptions.create(new Action0() {
                public void call() {
                    HandlerWorker.this.handler.removeCallbacks(scheduledAction);
                }
            }));
            return scheduledAction;
        }

        public boolean isUnsubscribed() {
            return this.subscriptions.isUnsubscribed();
        }

        public void unsubscribe() {
            this.subscriptions.unsubscribe();
        }

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0L, TimeUnit.MILLISECONDS);
        }
    }
}
