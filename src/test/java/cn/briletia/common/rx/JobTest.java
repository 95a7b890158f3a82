/*
 * Tests DefaultJob's life cycle: compute runs off the main thread, results are delivered on it,
 * and the job ends in COMPLETED or ERROR. Also tests how JobSubscription handles an unsubscribe
 * before and after attach.
 */
package cn.briletia.common.rx;

import android.os.Looper;

import cn.briletia.common.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JobTest {

    @Test
    public void executedJobComputesOnTheIoPoolAndDeliversOnTheMainThread() throws InterruptedException {
        final List<String> computedOn = new ArrayList<>();
        final List<String> delivered = new ArrayList<>();
        final AtomicInteger runs = new AtomicInteger();
        // compute records its thread name and counts runs, so each execute can be told apart.
        DefaultJob<String> job = new DefaultJob<String>() {
            @Override
            protected String compute() {
                computedOn.add(Thread.currentThread().getName());
                return "run " + runs.incrementAndGet();
            }
        };
        job.setOnNext(value -> {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            delivered.add(value);
        });

        job.execute();
        // The status turns RUNNING as soon as execute returns, and a second execute while running
        // throws.
        assertEquals(IJob.Status.RUNNING, job.getStatus());
        assertThrows(IllegalStateException.class, job::execute);
        // Waits idles the main looper, which lets the posted delivery run.
        Waits.until(job::isFinished);
        assertEquals(IJob.Status.COMPLETED, job.getStatus());
        assertEquals("run 1", delivered.get(0));
        // The thread name shows that compute ran on a pool thread, not on the test's thread.
        assertTrue(computedOn.get(0).startsWith("[Light]: thread-"));

        // A finished job may be executed again and computes afresh.
        job.execute();
        Waits.until(() -> delivered.size() == 2);
        assertEquals("run 2", delivered.get(1));
    }

    @Test
    public void computeThatThrowsEndsInError() throws InterruptedException {
        DefaultJob<String> job = new DefaultJob<String>() {
            @Override
            protected String compute() throws Throwable {
                throw new java.io.IOException("offline");
            }
        };
        job.execute();
        Waits.until(job::isFinished);
        // The exception from compute is not thrown to the caller; it ends the job in ERROR.
        assertEquals(IJob.Status.ERROR, job.getStatus());
    }

    @Test
    public void subscriptionUnsubscribedBeforeAttachCancelsWhatItGets() {
        JobSubscription early = new JobSubscription();
        // An unsubscribe before anything is attached is remembered, and a subscription attached
        // later is unsubscribed at once.
        early.unsubscribe();
        assertTrue(early.isUnsubscribed());
        Subscription attached = Subscriptions.empty();
        early.attach(attached);
        assertTrue(attached.isUnsubscribed());

        JobSubscription late = new JobSubscription();
        Subscription running = Subscriptions.empty();
        late.attach(running);
        assertFalse(late.isUnsubscribed());
        // Once attached, the inner subscription stays live until the outer one is unsubscribed,
        // and that unsubscribe passes through to it.
        late.unsubscribe();
        assertTrue(running.isUnsubscribed());
    }
}
