// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The Fetch instance: downloads are kept in memory, started by priority and then in the order they
 * were added, at most {@code downloadConcurrentLimit} at a time, each on a worker thread over
 * OkHttp. Every state change is reported on the main thread.
 */
final class FetchImpl implements Fetch {
    private static final long PROGRESS_INTERVAL_MS = 2000;
    private static final long NETWORK_CHECK_INTERVAL_MS = 2000;
    /**
     * All transfers go through this one OkHttp client. Fetch2 itself downloads with
     * HttpURLConnection unless another downloader is set in its configuration, and this stub's
     * configuration offers no such setting.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private interface Event {
        void deliver(FetchListener listener);
    }

    private final FetchConfiguration configuration;
    private final ConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService workers;
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    // The three below are guarded by this.
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final Set<Integer> active = new HashSet<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    private boolean networkCheckPosted;
    private volatile boolean closed;

    /**
     * While a download waits, the network is polled every two seconds, where Fetch2 listens for
     * connectivity changes.
     */
    private final Runnable networkCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (FetchImpl.this) {
                networkCheckPosted = false;
            }
            startNext();
        }
    };

    FetchImpl(FetchConfiguration configuration) {
        this.configuration = configuration;
        connectivityManager = (ConnectivityManager) configuration.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        workers = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit, runnable -> {
            Thread thread = new Thread(runnable, "fetch-" + configuration.namespace);
            thread.setDaemon(true);
            return thread;
        });
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        ensureOpen();
        if (HttpUrl.parse(request.getUrl()) == null) {
            Error error = new Error(null, new IllegalArgumentException("Not an http(s) url: " + request.getUrl()));
            postResult(() -> func2.call(error));
            return;
        }
        synchronized (this) {
            Download existing = downloads.get(request.getId());
            if (existing == null || (existing.status != Status.QUEUED && existing.status != Status.DOWNLOADING)) {
                Download download = new Download(request);
                download.status = Status.ADDED;
                downloads.put(request.getId(), download);
                Download added = download.copy();
                dispatch(added, listener -> listener.onAdded(added));
                download.status = Status.QUEUED;
                Download queued = download.copy();
                boolean waitingOnNetwork = !isNetworkAvailable(request.getNetworkType());
                dispatch(queued, listener -> listener.onQueued(queued, waitingOnNetwork));
            }
        }
        postResult(() -> func.call(request));
        startNext();
    }

    @Override
    public void cancel(int id) {
        ensureOpen();
        Call call;
        synchronized (this) {
            Download download = downloads.get(id);
            if (download == null || !isUnfinished(download))
                return;
            download.status = Status.CANCELLED;
            active.remove(id);
            call = calls.remove(id);
            Download cancelled = download.copy();
            dispatch(cancelled, listener -> listener.onCancelled(cancelled));
        }
        if (call != null)
            call.cancel();
        startNext();
    }

    @Override
    public void cancelAll() {
        ensureOpen();
        List<Integer> ids = new ArrayList<>();
        synchronized (this) {
            for (Download download : downloads.values()) {
                if (isUnfinished(download))
                    ids.add(download.getId());
            }
        }
        for (int id : ids)
            cancel(id);
    }

    @Override
    public void remove(int id) {
        ensureOpen();
        Call call;
        synchronized (this) {
            Download download = downloads.remove(id);
            if (download == null)
                return;
            download.status = Status.REMOVED;
            active.remove(id);
            call = calls.remove(id);
            Download removed = download.copy();
            dispatch(removed, listener -> listener.onRemoved(removed));
        }
        if (call != null)
            call.cancel();
        startNext();
    }

    @Override
    public void getDownloadsByTag(String tag, Func<List<Download>> func) {
        ensureOpen();
        List<Download> result = new ArrayList<>();
        synchronized (this) {
            for (Download download : downloads.values()) {
                if (tag.equals(download.getRequest().getTag()))
                    result.add(download.copy());
            }
        }
        postResult(() -> func.call(result));
    }

    @Override
    public void getDownloadsInGroup(int groupId, Func<List<Download>> func) {
        ensureOpen();
        List<Download> result = new ArrayList<>();
        synchronized (this) {
            for (Download download : downloads.values()) {
                if (download.getRequest().getGroupId() == groupId)
                    result.add(download.copy());
            }
        }
        postResult(() -> func.call(result));
    }

    @Override
    public void getDownloadsWithStatus(List<Status> statuses, Func<List<Download>> func) {
        ensureOpen();
        List<Download> result = new ArrayList<>();
        synchronized (this) {
            for (Download download : downloads.values()) {
                if (statuses.contains(download.status))
                    result.add(download.copy());
            }
        }
        postResult(() -> func.call(result));
    }

    @Override
    public void addListener(FetchListener listener) {
        ensureOpen();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(FetchListener listener) {
        ensureOpen();
        listeners.remove(listener);
    }

    @Override
    public void close() {
        List<Call> running;
        synchronized (this) {
            if (closed)
                return;
            closed = true;
            running = new ArrayList<>(calls.values());
            calls.clear();
            active.clear();
        }
        for (Call call : running)
            call.cancel();
        workers.shutdownNow();
        mainHandler.removeCallbacks(networkCheck);
        listeners.clear();
    }

    private void ensureOpen() {
        if (closed)
            throw new IllegalStateException("This Fetch instance (" + configuration.namespace + ") is closed");
    }

    /**
     * PAUSED counts as unfinished even though this stub has no pause or resume call that could set
     * it, unlike Fetch2, which offers both.
     */
    private static boolean isUnfinished(Download download) {
        return download.status == Status.ADDED || download.status == Status.QUEUED
                || download.status == Status.DOWNLOADING || download.status == Status.PAUSED;
    }

    private boolean isNetworkAvailable(NetworkType networkType) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        return networkType != NetworkType.WIFI_ONLY || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Fills the free worker slots with queued downloads whose network is up: the highest priority
     * first, then the one added first. While a download waits for its network, the check repeats
     * every two seconds.
     */
    private void startNext() {
        synchronized (this) {
            if (closed)
                return;
            boolean waiting = false;
            while (active.size() < configuration.downloadConcurrentLimit) {
                Download next = null;
                for (Download download : downloads.values()) {
                    if (download.status != Status.QUEUED || active.contains(download.getId()))
                        continue;
                    if (!isNetworkAvailable(download.getRequest().getNetworkType())) {
                        waiting = true;
                        if (!download.waitingNetwork) {
                            download.waitingNetwork = true;
                            Download snapshot = download.copy();
                            dispatch(snapshot, listener -> listener.onWaitingNetwork(snapshot));
                        }
                        continue;
                    }
                    if (next == null || download.getRequest().getPriority().ordinal() > next.getRequest().getPriority().ordinal())
                        next = download;
                }
                if (next == null)
                    break;
                next.status = Status.DOWNLOADING;
                next.waitingNetwork = false;
                active.add(next.getId());
                Download started = next;
                workers.execute(() -> download(started));
            }
            if (waiting && !networkCheckPosted) {
                networkCheckPosted = true;
                mainHandler.postDelayed(networkCheck, NETWORK_CHECK_INTERVAL_MS);
            }
        }
    }

    /**
     * Runs on a worker thread. A download that failed part way continues from the bytes already on
     * disk when the server answers the range request with 206; otherwise the file is written anew.
     */
    private void download(Download download) {
        Request request = download.getRequest();
        int id = download.getId();
        File file = new File(request.getFile());
        long resumeFrom = file.exists() ? download.downloaded : 0;

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet())
            builder.header(header.getKey(), header.getValue());
        if (resumeFrom > 0)
            builder.header("Range", "bytes=" + resumeFrom + "-");
        Call call = HTTP_CLIENT.newCall(builder.build());
        synchronized (this) {
            if (closed || download.status != Status.DOWNLOADING)
                return;
            calls.put(id, call);
        }

        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                failed(download, new Error(new Error.HttpResponse(response.code()),
                        new IOException("HTTP " + response.code() + " for " + request.getUrl())));
                return;
            }
            boolean append = resumeFrom > 0 && response.code() == 206;
            ResponseBody body = response.body();
            long length = body.contentLength();
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                Download startedCopy;
                synchronized (this) {
                    if (!append)
                        download.downloaded = 0;
                    download.total = length < 0 ? -1 : download.downloaded + length;
                    startedCopy = download.copy();
                }
                if (!append)
                    out.setLength(configuration.preAllocateFileOnCreation && startedCopy.total > 0 ? startedCopy.total : 0);
                out.seek(startedCopy.downloaded);
                // A download is always reported as one block covering the whole file. Fetch2 can
                // also split a file into several blocks fetched in parallel when its file
                // downloader type is parallel.
                List<DownloadBlock> blocks = Collections.singletonList(block(startedCopy));
                dispatch(startedCopy, listener -> listener.onStarted(startedCopy, blocks, 1));

                InputStream in = body.byteStream();
                byte[] buffer = new byte[8192];
                long reportTime = SystemClock.elapsedRealtime();
                long reportBytes = startedCopy.downloaded;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    synchronized (this) {
                        download.downloaded += read;
                        if (now - reportTime >= PROGRESS_INTERVAL_MS && download.status == Status.DOWNLOADING) {
                            long bytesPerSecond = (download.downloaded - reportBytes) * 1000 / (now - reportTime);
                            long eta = download.total > 0 && bytesPerSecond > 0
                                    ? (download.total - download.downloaded) * 1000 / bytesPerSecond : -1;
                            reportTime = now;
                            reportBytes = download.downloaded;
                            Download progress = download.copy();
                            DownloadBlock block = block(progress);
                            dispatch(progress, listener -> {
                                listener.onDownloadBlockUpdated(progress, block, 1);
                                listener.onProgress(progress, eta, bytesPerSecond);
                            });
                        }
                    }
                }
                out.setLength(out.getFilePointer());
            }
            completed(download);
        } catch (IOException e) {
            failed(download, new Error(null, e));
        }
    }

    private static DownloadBlock block(Download download) {
        return new DownloadBlock(download.getId(), download.total > 0 ? download.total - 1 : -1, download.downloaded);
    }

    private synchronized void completed(Download download) {
        if (!finishRun(download))
            return;
        download.status = Status.COMPLETED;
        Download completed = download.copy();
        dispatch(completed, listener -> listener.onCompleted(completed));
        startNext();
    }

    /**
     * A failure caused by cancel, remove or close is not reported. Otherwise the download is started
     * again while automatic retries are left, waits for its network when the network is gone and
     * retry on network gain is on, and fails for good in every other case.
     */
    private synchronized void failed(Download download, Error error) {
        if (!finishRun(download))
            return;
        if (download.attempts < configuration.autoRetryMaxAttempts) {
            download.attempts++;
            requeue(download);
        } else if (configuration.retryOnNetworkGain && error.getHttpResponse() == null
                && !isNetworkAvailable(download.getRequest().getNetworkType())) {
            requeue(download);
        } else {
            download.status = Status.FAILED;
            Download failed = download.copy();
            dispatch(failed, listener -> listener.onError(failed, error, error.getThrowable()));
        }
        startNext();
    }

    private void requeue(Download download) {
        download.status = Status.QUEUED;
        Download queued = download.copy();
        boolean waitingOnNetwork = !isNetworkAvailable(download.getRequest().getNetworkType());
        dispatch(queued, listener -> listener.onQueued(queued, waitingOnNetwork));
    }

    /**
     * Frees the worker slot; false when the run was stopped by cancel, remove or close, which have
     * freed it already (a new run of the same id may hold it by now).
     */
    private boolean finishRun(Download download) {
        if (closed || download.status != Status.DOWNLOADING)
            return false;
        calls.remove(download.getId());
        active.remove(download.getId());
        return true;
    }

    private void dispatch(Download snapshot, Event event) {
        mainHandler.post(() -> {
            if (closed)
                return;
            for (FetchListener listener : listeners)
                event.deliver(listener);
            if (configuration.notificationManager != null)
                configuration.notificationManager.postDownloadUpdate(snapshot);
        });
    }

    private void postResult(Runnable result) {
        mainHandler.post(() -> {
            if (!closed)
                result.run();
        });
    }
}
