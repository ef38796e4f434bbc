package jp.co.cydalor.polymorphicads.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Defines a task for downloading video data from a given URL.
 * This AsyncTask is designed to operate on a single video URL.
 */
public class VideoDownloadTask  extends AsyncTask {

    private Context context;
    private DownloadCallback callback;

    /**
     * Only the first element of the parameters is used by downloadVideo. A raw execute(url) hands
     * an Object[] here, so the element is cast, not the array.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return downloadVideo((String) objects[0]);
    }

    /**
     * Runs on the main thread. The result is null whenever the download failed or was cancelled.
     */
    @Override
    protected void onPostExecute(Object o) {
        onDownloaded((FileInputStream) o);
    }

    /**
     * At most one of these runs per task, on the main thread, and neither runs when the task was
     * cancelled or no callback was given.
     */
    public interface DownloadCallback {
        void onSuccess(FileInputStream inputStream);

        void onFailure();
    }

    /**
     * Creates a new instance of VideoDownloadTask.
     * @param context the activity context.
     * @param callback the completion callback.
     */
    public VideoDownloadTask(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Indicates whether the task is not currently running.
     * @return true if task is not currently running, false otherwise.
     */
    public boolean isNotRunning() {
        // PENDING and FINISHED both count as not running, but an AsyncTask can still only be
        // executed once.
        return getStatus() != Status.RUNNING;
    }

    /**
     * Downloads a video.
     * @param urls the URLs to the video.
     * @return the downloaded video.
     */
    protected FileInputStream downloadVideo(String... urls) {
        File temp = null;
        FileInputStream data = null;
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;
        try {
            // An empty array throws here, and the catch below turns that into a null result.
            final String adjustedUrlString = UrlCompat.adjustUrlScheme(urls[0]);
            urlConnection = openConnection(adjustedUrlString);

            // The timeout comes from an integer resource and bounds connecting only, not reading.
            int integer_id = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
            urlConnection.setConnectTimeout(context.getResources().getInteger(integer_id));
            urlConnection.connect();
            //Error Handling
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return data;
            // Each call creates a new, uniquely named file in the cache dir. It is deleted in the
            // finally block; the stream opened on it still reads it.
            temp = File.createTempFile("download_ad", ".mp4", context.getCacheDir());
            temp.deleteOnExit();
            in = urlConnection.getInputStream();
            out = new FileOutputStream(temp);
            final byte[] buffer = new byte[4096];
            int len;
            // Cancellation is checked once per 4096-byte chunk, so a stalled read delays it.
            while ((len = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    in.close();
                    data = null;
                    return data;
                }

                out.write(buffer, 0, len);
            }
            // The caller receives an open stream on the temp file and owns closing it.
            data = new FileInputStream(temp);
        } catch (final Exception e) {
            int errorId = context.getResources().getIdentifier("error_download_data" , "string", context.getPackageName());
            LogUtil.logError(context, errorId);
            LogUtil.logError(context, e.getMessage());
        } finally {
            // A failure while closing is only logged and does not change the returned value.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                int errorId = context.getResources().getIdentifier("error_download_data" , "string", context.getPackageName());
                LogUtil.logError(context, errorId);
                LogUtil.logError(context, e.getMessage());
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (temp != null) {
                temp.delete();
            }
        }
        return data;
    }

    /**
     * Handles the completion of the video download.
     * @param data the downloaded video data.
     */
    protected void onDownloaded(final FileInputStream data) {
        super.onPostExecute(data);
        // A cancelled task or a missing callback reports nothing, and closes the stream.
        if (isCancelled() || callback == null) {
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                }
            }
            return;
        }
        if (null == data) {
            callback.onFailure();
            int errorId = context.getResources().getIdentifier("error_download_data" , "string", context.getPackageName());
            LogUtil.logError(context, errorId);
        } else {
            callback.onSuccess(data);
            int successId = context.getResources().getIdentifier("success_download_data" , "string", context.getPackageName());
            LogUtil.logDebug(context, successId);
        }
    }

    /**
     * Opens and initializes a connection to the given URL.
     * @param urlString the URL to open a connection to.
     * @return the open connection.
     * @throws Exception if we run into a problem with initializing the SSL connection
     *                   (e.g. when connecting to a https URL).
     */
    private HttpURLConnection openConnection(final String urlString) throws Exception {
        final URL url = new URL(urlString);

        int str_id_https = context.getResources().getIdentifier("protocol_https", "string", context.getPackageName());
        // The protocol name comes from a resource and is compared case-sensitively with
        // URL.getProtocol, which is lowercase.
        final boolean isHttpsRequest = context.getString(str_id_https).equals(url.getProtocol());
        boolean isLollipopDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // Below Lollipop, https connections use an SSLContext built from the resource-named
        // protocol and provider. Newer devices keep the platform default factory.
        if (isHttpsRequest && !isLollipopDevice) {
            int str_id_tls = context.getResources().getIdentifier("protocol_tls", "string", context.getPackageName());
            int str_id_provider = context.getResources().getIdentifier("provider", "string", context.getPackageName());
            // Throws if the named protocol or provider is unavailable; downloadVideo logs this and
            // returns null.
            final SSLContext sslContext = SSLContext.getInstance(context.getString(str_id_tls), context.getString(str_id_provider));
            // The default trust managers verify the server's certificate chain.
            sslContext.init(null, null, new SecureRandom());

            final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            return urlConnection;
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

}
