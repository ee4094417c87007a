package org.zenlazo.imss.saci;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the app's endpoints in the URL directory, a JSON object of key to URL, that the backend
 * serves. The callback runs on OkHttp's thread, never the main thread.
 */
public class UrlUtils {
    /**
     * System property that gives the directory's address; the default is the backend replacement
     * in stubs/ on this machine.
     */
    public static final String DIRECTORY_URL_PROPERTY = "saci.urlDirectory";
    private static final String DEFAULT_DIRECTORY_URL = "http://127.0.0.1:8765/urls";
    private static final OkHttpClient client = new OkHttpClient();

    public interface UrlCallback {
        void onSuccess(String url);

        void onFailure(Exception e);
    }

    /**
     * The directory is fetched anew on every call, and the property is read each time, so tests
     * can point it at another server.
     */
    public static void fetchUrlByKey(String key, UrlCallback callback) {
        Request request = new Request.Builder()
                .url(System.getProperty(DIRECTORY_URL_PROPERTY, DEFAULT_DIRECTORY_URL))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String url;
                // Try-with-resources closes the response on every path, including the throw below.
                try (response) {
                    if (!response.isSuccessful()) {
                        // A non-2xx answer fails even when its body holds the key.
                        throw new IOException("URL directory answered " + response.code());
                    }
                    // getString throws when the key is missing.
                    url = new JSONObject(response.body().string()).getString(key);
                } catch (IOException | JSONException e) {
                    callback.onFailure(e);
                    return;
                }
                // This runs outside the try and after the response is closed, so a callback never
                // gets both onSuccess and onFailure.
                callback.onSuccess(url);
            }
        });
    }
}
