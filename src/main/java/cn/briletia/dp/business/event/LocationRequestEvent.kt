/*
 * Event with no data, posted on the EventBus by NativeJsBridge.getLocation.
 */
package cn.briletia.dp.business.event

class LocationRequestEvent
