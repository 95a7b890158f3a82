/*
 * Hands out increasing ints process-wide: 60000 first, then 60001, 60002 and so on.
 */
package cn.briletia.common.exception;

public class RequestCounter {
	
	private static int counter = 60000;
	
	public static int next() {
		return counter++;
	}
}
