// Part of the small replacement of the maker's statistics library net.bribetra.statistics (the
// library itself cannot be had here).
package net.bribetra.statistics.exception;

/**
 * Told by StatisticsAgent after it has recorded an uncaught exception.
 */
public interface ExceptionCallbackHandler {
	void exceptionCallback();
}
