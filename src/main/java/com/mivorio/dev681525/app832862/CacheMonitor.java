package com.mivorio.dev681525.app832862;

/**
 * Watches the download cache for a screen while it is bound to AudioCacheService; the screen
 * drops it when the service goes.
 */
public class CacheMonitor {
}
