// Stand-in for Fetch2 (com.tonyodev.fetch2): a small working replacement written from this app's calls.
package com.tonyodev.fetch2;

/**
 * Why a download or an enqueue failed: the HTTP response when the server answered with an error
 * status, and the throwable that stopped the transfer.
 */
public final class Error {
    private final HttpResponse httpResponse;
    private final Throwable throwable;

    Error(HttpResponse httpResponse, Throwable throwable) {
        this.httpResponse = httpResponse;
        this.throwable = throwable;
    }

    /** Null when the failure happened before or without an HTTP answer. */
    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return "Error{httpResponse=" + httpResponse + ", throwable=" + throwable + "}";
    }

    public static final class HttpResponse {
        private final int code;

        HttpResponse(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return "HttpResponse{code=" + code + "}";
        }
    }
}
