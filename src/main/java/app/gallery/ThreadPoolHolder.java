/*
 * Gives the gallery loaders one shared executor, AsyncTask's thread pool, held in a public static
 * field that callers may replace.
 */
package app.gallery;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class ThreadPoolHolder {

    public static Executor threadPool = AsyncTask.THREAD_POOL_EXECUTOR;

    public static Executor getThreadPool() {
        return threadPool;
    }
}
