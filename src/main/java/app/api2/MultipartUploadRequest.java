/*
 * Uploads one file as a multipart POST through Volley and reports progress while the body is
 * produced. A subclass supplies the file, part name, token, URL and reply parser. upload builds
 * the multipart entity from these, wraps it in an anonymous Request and queues it. Volley then
 * calls getBody and getBodyContentType, which read the entity built earlier, and passes the
 * decoded reply through parseResponse before delivering the result to the listener.
 */
package app.api2;

import android.content.Context;

import app.api.RequestQueueHolder;
import app.util.AppLog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.CharsetUtils;

public abstract class MultipartUploadRequest<T> {
    private final Context context;
    /**
     * Kept on the instance and only added to, so each upload call adds one more file part to the
     * same builder; use a new request object for each upload.
     */
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    /**
     * Set by upload before the request is queued; getBody and getBodyContentType read it, so they
     * depend on that order.
     */
    HttpEntity entity;

    public MultipartUploadRequest(Context context) {
        this.context = context;
    }

    private void addFilePart() {
        String partName = getPartName();
        // The part carries the file's own name as its filename.
        builder.addPart(partName, new FileBody(getFile(), ContentType.create("image/gif"), getFile().getName()));
    }

    public void upload(final Response.Listener<T> listener, final Response.ErrorListener errorListener, final ProgressListener progressListener) {
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            builder.setCharset(CharsetUtils.get("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        addFilePart();

        entity = builder.build();

        Request<T> request = new Request<T>(Request.Method.POST, getUrl(), errorListener) {

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                // Volley runs this off the main thread. It decodes the body as UTF-8 and hands the
                // text to the subclass parser, so parsing does not block the UI.
                try {
                    AppLog.logVerbose("Upload", "onResponse");

                    String stringResponse = new String(response.data, "UTF-8");
                    return Response.success(parseResponse(stringResponse), getCacheEntry());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void deliverResponse(T response) {
                listener.onResponse(response);
            }

            // The whole entity is copied into memory first, so progress tracks filling this
            // buffer, not bytes on the wire. A write failure fails the request (Volley hands it
            // to the error listener), so no partial body is sent.
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    entity.writeTo(new ProgressOutputStream(bos, entity.getContentLength(), progressListener));
                } catch (IOException e) {
                    VolleyLog.e("IOException writing to ByteArrayOutputStream");
                    throw new IllegalStateException(e);
                }
                return bos.toByteArray();
            }

            @Override
            public String getBodyContentType() {
                return entity.getContentType().getValue();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("authorization", getAuthToken());
                return headers;
            }
        };

        // Allows 60 seconds per attempt and zero retries, so a slow upload is never sent twice;
        // with no retries the backoff multiplier has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));

        // Upload replies are neither stored in nor served from Volley's cache.
        request.setShouldCache(false);

        RequestQueueHolder.getRequestQueue(context).add(request);
    }

    /**
     * transferred counts bytes written so far. percentage is that count against the whole body
     * (file, part headers and boundaries).
     */
    public interface ProgressListener {
        void onProgress(long transferred, int percentage);
    }

    public static class ProgressOutputStream extends FilterOutputStream {
        private final long totalBytes;
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(OutputStream proxy, long totalBytes, ProgressListener listener) {
            super(proxy);

            this.totalBytes = totalBytes;
            this.listener = listener;
            this.bytesWritten = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Progress is counted only when a listener is present, and the count follows the bytes
            // passed to the wrapped stream.
            out.write(buffer, offset, length);
            if (listener != null) {
                bytesWritten += length;
                // Multiplying before dividing keeps precision in long arithmetic: 512 of 2048
                // bytes gives 25, and 2047 of 2048 truncates to 99 until the last byte is written.
                listener.onProgress(bytesWritten, (int) (100 * bytesWritten / totalBytes));
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            if (listener != null) {
                bytesWritten++;
                listener.onProgress(bytesWritten, (int) (100 * bytesWritten / totalBytes));
            }
        }
    }

    public abstract File getFile();

    public abstract String getPartName();

    public abstract String getAuthToken();

    public abstract String getUrl();

    public abstract T parseResponse(String response);
}
