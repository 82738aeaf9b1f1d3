/*
 * Stand-in for the host platform's cache policy.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean highAvailable, boolean sync) {
    }
}
