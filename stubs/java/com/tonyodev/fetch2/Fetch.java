// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

/**
 * A download manager: requests are queued, downloaded over HTTP by a pool of worker threads to the
 * file each request names, and reported to the listeners on the main thread. Query results are
 * delivered on the main thread too.
 */
public interface Fetch {

    /**
     * Adds the request to the queue. A request whose download is already queued or running is left
     * as it is; one that ended (completed, failed, cancelled) is downloaded again.
     */
    void enqueue(Request request, Func<Request> func, Func<Error> func2);

    /** Stops the download and keeps its record with status CANCELLED; the partial file stays. */
    void cancel(int id);

    void cancelAll();

    /** Stops the download if it runs and forgets it; the file on disk is kept. */
    void remove(int id);

    void getDownloadsByTag(String tag, Func<List<Download>> func);

    void getDownloadsInGroup(int groupId, Func<List<Download>> func);

    void getDownloadsWithStatus(List<Status> statuses, Func<List<Download>> func);

    void addListener(FetchListener listener);

    void removeListener(FetchListener listener);

    /** Stops all transfers and the worker threads. The instance can not be used afterwards. */
    void close();

    final class Impl {
        private static FetchConfiguration defaultConfiguration;
        private static FetchImpl defaultInstance;

        private Impl() {
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new FetchImpl(configuration);
        }

        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration configuration) {
            defaultConfiguration = configuration;
        }

        /** One shared instance made from the default configuration, made again after it was closed. */
        public static synchronized Fetch getDefaultInstance() {
            if (defaultConfiguration == null)
                throw new IllegalStateException("Fetch default configuration is not set");
            if (defaultInstance == null || defaultInstance.isClosed())
                defaultInstance = new FetchImpl(defaultConfiguration);
            return defaultInstance;
        }
    }
}
