/*
 * Base of the download callbacks: an xUtils progress callback that is also Cancelable, so xUtils
 * polls isCancelled() while the request runs and a cancel() on the callback stops the request.
 */
package com.ralnoro.iwawa.iwawagames.download;

import org.xutils.common.Callback;

public abstract class BaseDownloadCallback<T> implements Callback.ProgressCallback<T>, Callback.Cancelable {
}
