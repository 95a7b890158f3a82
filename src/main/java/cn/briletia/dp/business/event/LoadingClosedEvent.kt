/*
 * Event with no data, posted on the EventBus by NativeJsBridge.closeLoading.
 */
package cn.briletia.dp.business.event

class LoadingClosedEvent
