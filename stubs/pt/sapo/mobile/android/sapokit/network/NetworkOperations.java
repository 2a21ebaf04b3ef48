/*
 * Replacement of the maker's toolkit HTTP client: sends a RequestObject over HttpURLConnection on
 * one background thread and posts the request's own result to the listener.
 *
 * The system property sapokit.network.host.HOST (such as sapokit.network.host.services.sapo.pt set
 * to http://127.0.0.1:8080) takes the place of the scheme and host HOST in the requests' URLs, so that
 * they reach a server on this machine.
 */
package pt.sapo.mobile.android.sapokit.network;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.network.holders.RequestObject;

public final class NetworkOperations {

    public static final String HOST_PROPERTY = "sapokit.network.host.";

    private static final String TAG = "NetworkOperations";
    private static final int TIMEOUT = 6000;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private NetworkOperations() {}

    public enum HttpMethod {
        GET, POST, PUT, DELETE;

        private boolean xml;

        /**
         * @param xml true sends the body as XML, false as JSON
         */
        public void setXML(boolean xml) {
            this.xml = xml;
        }

        String contentType() {
            return (xml ? "application/xml" : "application/json") + "; charset=utf-8";
        }
    }

    public static void invokeWebServiceFromRequestObject(Handler handler, final Context context, final Cursor cursor,
                                                         final RequestObject request,
                                                         final OnNetworkResultsListener listener) {
        final Handler resultHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final NetworkObject result = send(resultHandler, context, cursor, request, listener);
                if (listener != null) {
                    resultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNetworkResults(result);
                        }
                    });
                }
            }
        });
    }

    static String url(RequestObject request) {
        String url = request.getBaseUrl() + request.getWebServiceName() + request.toUrlParamaters();
        int start = url.indexOf("://") + 3;
        int path = url.indexOf('/', start);
        String local = System.getProperty(HOST_PROPERTY + url.substring(start, path < 0 ? url.length() : path));
        return local == null ? url : local + (path < 0 ? "" : url.substring(path));
    }

    private static NetworkObject send(Handler handler, Context context, Cursor cursor, RequestObject request,
                                      OnNetworkResultsListener listener) {
        String response = null;
        int code = 0;
        String failReason = null;
        try {
            HttpMethod method = request.getHttpMethod();
            HttpURLConnection connection = (HttpURLConnection) new URL(url(request)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method.name());
            String body = request.getXmlPost();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", method.contentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? null : read(in);
            connection.disconnect();
        } catch (IOException e) {
            android.util.Log.w(TAG, "Request failed: " + request.getWebServiceName(), e);
            failReason = e.toString();
        }
        boolean success = code >= 200 && code < 300;
        NetworkObject result;
        if (success || request.executeOperationsEvenInFailure()) {
            result = request.executeOperations(context, handler, listener, true, response, cursor, success, code);
        } else {
            result = new NetworkObject(request, cursor);
            result.setOptionalParams(request.getOptionalParameters());
            result.setRequestCode(code);
        }
        if (!success && result.resultFailReason == null) {
            result.setResultFailReason(failReason != null ? failReason : "HTTP " + code);
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
