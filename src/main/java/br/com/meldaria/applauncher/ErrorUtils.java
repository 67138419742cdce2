/*
 * Static helpers that wrap a message, a cause, or both in an unchecked RuntimeException and throw
 * it, so none returns normally.
 */
package br.com.meldaria.applauncher;

public class ErrorUtils {
	public static void runtime(String msg, Throwable t) {
		throw new RuntimeException(msg, t);
	}
	
	public static void runtime(Throwable t) {
		throw new RuntimeException(t);
	}
	
	public static void runtime(String msg) {
		throw new RuntimeException(msg);
	}
}
