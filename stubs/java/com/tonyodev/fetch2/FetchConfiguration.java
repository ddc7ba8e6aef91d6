// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

import android.content.Context;

/**
 * Settings of a Fetch instance, made with {@link Builder}.
 */
public final class FetchConfiguration {
    final Context appContext;
    final int downloadConcurrentLimit;
    final String namespace;
    final boolean preAllocateFileOnCreation;
    final boolean retryOnNetworkGain;
    final int autoRetryMaxAttempts;
    final DefaultFetchNotificationManager notificationManager;

    private FetchConfiguration(Builder builder) {
        appContext = builder.context.getApplicationContext();
        downloadConcurrentLimit = builder.downloadConcurrentLimit;
        namespace = builder.namespace;
        preAllocateFileOnCreation = builder.preAllocateFileOnCreation;
        retryOnNetworkGain = builder.retryOnNetworkGain;
        autoRetryMaxAttempts = builder.autoRetryMaxAttempts;
        notificationManager = builder.notificationManager;
    }

    public static final class Builder {
        private final Context context;
        private int downloadConcurrentLimit = 1;
        private String namespace = "LibGlobalFetchLib";
        private boolean preAllocateFileOnCreation = true;
        private boolean retryOnNetworkGain = true;
        private int autoRetryMaxAttempts = 0;
        private DefaultFetchNotificationManager notificationManager;

        public Builder(Context context) {
            this.context = context;
        }

        /** How many downloads run at the same time. */
        public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
            this.downloadConcurrentLimit = downloadConcurrentLimit;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        /** When true, the file is grown to its full length as soon as the length is known. */
        public Builder preAllocateFileOnCreation(boolean preAllocateFileOnCreation) {
            this.preAllocateFileOnCreation = preAllocateFileOnCreation;
            return this;
        }

        /**
         * When true, a download that fails for lack of a network goes back to the queue and starts
         * again once its network is back.
         */
        public Builder enableRetryOnNetworkGain(boolean retryOnNetworkGain) {
            this.retryOnNetworkGain = retryOnNetworkGain;
            return this;
        }

        /** How many times a failed download is started again before onError is reported. */
        public Builder setAutoRetryMaxAttempts(int autoRetryMaxAttempts) {
            this.autoRetryMaxAttempts = autoRetryMaxAttempts;
            return this;
        }

        /** Shows a notification per download with its progress and outcome. */
        public Builder setNotificationManager(DefaultFetchNotificationManager notificationManager) {
            this.notificationManager = notificationManager;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
