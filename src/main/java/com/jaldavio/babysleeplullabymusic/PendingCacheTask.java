package com.jaldavio.babysleeplullabymusic;

/**
 * The face of the cache service that the player screen holds while the service is bound.
 */
public interface PendingCacheTask {
}
