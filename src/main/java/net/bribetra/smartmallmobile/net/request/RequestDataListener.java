package net.bribetra.smartmallmobile.net.request;

/**
 * Called on a worker thread of DefaultThreadPool.
 */
public interface RequestDataListener extends BaseRequestListener {
}
