/*
 * Exposes the cache hit and miss counters, the same pair that Synchronizer declares.
 */
package oracle.mobile.cloud.internal;

public interface SynchronizerTest
{
	int getCacheHitCount();
	int getCacheMissCount();
}
