// Part of the plain stand-in for the maker's statistics library net.bribetra.statistics (the
// library itself cannot be had here).
package net.bribetra.statistics.exception;

/**
 * Told by StatisticsAgent of an uncaught exception.
 */
public interface ExceptionCallbackHandler {
	void exceptionCallback();
}
