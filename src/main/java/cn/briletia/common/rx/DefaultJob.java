/*
 * PriorityJob whose work runs on Schedulers.io(), set after the parent's computation default.
 */
package cn.briletia.common.rx;

import cn.briletia.common.rx.inner.scheduler.Schedulers;

public abstract class DefaultJob<T> extends PriorityJob<T> {
  {
    setSubscribeScheduler(Schedulers.io());
  }
}
