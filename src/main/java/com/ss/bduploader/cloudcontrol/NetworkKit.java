package com.ss.bduploader.cloudcontrol;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Minimal HTTP GET helper over HttpURLConnection that handles redirects itself.
 */
public final class NetworkKit {
    private static final int MAX_REDIRECTS = 5;
    private static final int HTTP_TEMPORARY_REDIRECT = 307;
    private static final int HTTP_PERMANENT_REDIRECT = 308;

    private static final int DEFAULT_TIMEOUT = 20_000;

    private NetworkKit() {
    }

    /**
     * Each call starts a new thread, so the callbacks run on that worker thread rather than the
     * caller's.
     */
    static void fetch(final Uri uri, final Callback callback) {
        new Thread(() -> fetchSync(uri,callback)).start();
    }

    /**
     * Blocks until done. The stream and connection are closed in finally after onResponse returns,
     * so the callback must read all it needs before returning. An IOException thrown from
     * onResponse also reaches onFailure.
     */
    static void fetchSync(final Uri uri,final Callback callback) {
        HttpURLConnection connection = null;
        InputStream is = null;

        try {
            // After the first request, at most MAX_REDIRECTS (5) further hops are followed.
            connection = downloadFrom(uri, MAX_REDIRECTS);
            is = connection.getInputStream();

            callback.onResponse(is);
        } catch (IOException e) {
            callback.onFailure(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection downloadFrom(final Uri uri, final int redirects) throws IOException {
        final HttpURLConnection connection = openConnectionTo(uri);
        // Only the connect timeout is set here. The read timeout keeps the connection's default.
        connection.setConnectTimeout(DEFAULT_TIMEOUT);

        // This call sends the request and waits for the status line.
        final int responseCode = connection.getResponseCode();
        if (isHttpSuccess(responseCode)) {
            return connection;
        } else if (isHttpRedirect(responseCode)) {
            final String locationHeader = connection.getHeaderField("Location");
            // Location is read before this connection is closed. The next hop opens a new
            // connection.
            connection.disconnect();

            // A relative Location is resolved against the URL that answered.
            final Uri redirectUri = locationHeader == null ? null
                    : Uri.parse(new URL(connection.getURL(), locationHeader).toString());

            // Follow the redirect only while redirects remain and the Location header is present.
            if (redirects > 0 && redirectUri != null) {
                // Each hop lowers the count by one. At 0 the chain ends with an IOException.
                return downloadFrom(redirectUri, redirects - 1);
            } else {
                // redirects == 0 gives the "too many redirects" message. A missing Location gives
                // the "without a valid redirect" message.
                @SuppressLint("DefaultLocale") String errorMessage = redirects == 0 ?
                        error("URL %s follows too many redirects", uri.toString()) :
                        error("URL %s returned %d without a valid redirect", uri.toString(), responseCode);

                throw new IOException(errorMessage);
            }
        } else {
            connection.disconnect();
            // Any code that is neither 2xx nor a listed redirect, e.g. 404, ends as an IOException
            // and so reaches onFailure.
            @SuppressLint("DefaultLocale") final String errorMessage = String.format("URL %s returned HTTP code %d", uri.toString(), responseCode);
            throw new IOException(errorMessage);
        }
    }

    private static String error(final String formatString, final Object... args) {
        return String.format(Locale.getDefault(), formatString, args);
    }

    /**
     * Opens an HTTP connection to the specified {@link Uri}.
     *
     * @param uri The {@link Uri} to open a connection to.
     * @return The newly-opened {@link HttpURLConnection}.
     * @throws IOException if an error occurs.
     */
    static HttpURLConnection openConnectionTo(final Uri uri) throws IOException {
        final URL url;

        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            // A malformed URI is rethrown unchecked rather than as an IOException, so fetchSync's
            // catch does not pass it to onFailure.
            throw new RuntimeException(e);
        }

        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Returns true if the status code is an HTTP 3xx redirect.
     *
     * @param statusCode The HTTP response status code.
     */
    private static boolean isHttpRedirect(final int statusCode) {
        return statusCode == HttpURLConnection.HTTP_MULT_CHOICE
                || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                || statusCode == HttpURLConnection.HTTP_SEE_OTHER
                || statusCode == HTTP_TEMPORARY_REDIRECT
                || statusCode == HTTP_PERMANENT_REDIRECT;
    }

    /**
     * Returns true if the status code is an HTTP 2xx success.
     *
     * @param statusCode The HTTP response status code.
     */
    private static boolean isHttpSuccess(final int statusCode) {
        // 200 through 299 inclusive.
        return statusCode >= HttpURLConnection.HTTP_OK
                && statusCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * Receives the result of a fetch.
     */
    interface Callback {
        /**
         * Called when the request is successfully fetched.
         *
         * @param inputStream The {@link InputStream} of the requested data.
         * @throws IOException Thrown if the listener encounters an error processing the request.
         * @see #onFailure(Throwable)
         */
        void onResponse(InputStream inputStream) throws IOException;

        /**
         * Called when the request encounters an error.
         *
         * @param e The {@link Throwable} that caused the request to fail.
         * @see #onResponse(InputStream)
         */
        void onFailure(Throwable e);
    }
}
