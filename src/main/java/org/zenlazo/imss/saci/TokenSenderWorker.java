/*
 * Posts the device's messaging token details to a server whose address is looked up by key through
 * UrlUtils, as background work. doWork checks the input data, and startWorking dispatches on the
 * work type to either a full registration or a user id update. Each of those blocks on a
 * CountDownLatch until the URL lookup callback has made a synchronous OkHttp call and released the
 * latch. The outcome comes back through a one-element boolean array, and success updates the ids
 * TokenManager keeps in the shared preferences file. A false result makes WorkManager retry the
 * work later.
 */
package org.zenlazo.imss.saci;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenSenderWorker extends Worker {

    public TokenSenderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String workType = getInputData().getString("work_type");
        String token = getInputData().getString("fcm_token");
        String userId = getInputData().getString("user_id");

        // Missing input will not be different on a later attempt, so the work fails permanently
        // instead of retrying.
        if (workType == null || token == null || userId == null) {
            return Result.failure();
        }

        boolean success = startWorking(workType, token, userId);
        // A false outcome from a network error, a rejected response or an unparsable body is
        // retried by WorkManager with its backoff.
        return success ? Result.success() : Result.retry();
    }

    public boolean startWorking(String workType, String token, String userId) {
        if (Objects.equals(workType, "sendTokenToServer")) {
            return sendTokenToServer(token, userId);
        }else if (Objects.equals(workType, "updateUserId")) {
            return updateUserIdToToken(userId);
        }
        // An unrecognised work type also returns false, which doWork turns into a retry.
        return false;
    }

    private boolean sendTokenToServer(String token, String userId) {
        // A one-element array lets the anonymous callback write the outcome, because captured
        // locals must be effectively final.
        final boolean[] result = {false};

        // Using CountDownLatch to wait for asynchronous operation
        CountDownLatch latch = new CountDownLatch(1);

        // Fetch a specific URL by its key
        UrlUtils.fetchUrlByKey("saveFcmUrl", new UrlUtils.UrlCallback() {
            @Override
            public void onSuccess(String url) {
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                String deviceId = getDeviceId(getApplicationContext());
                String deviceName = getDeviceName();

                // Retrieve the saved token_saved_id
                TokenManager tokenManager = new TokenManager(getApplicationContext());
                // Empty when no registration has succeeded yet or after handleTokenRefresh removed
                // it.
                String tokenSavedId = tokenManager.getTokenSavedId();

                // Create the JSON payload
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token_saved_id", tokenSavedId);
                    jsonObject.put("user_id", userId);
                    jsonObject.put("client_id", "saci");
                    jsonObject.put("device_id", deviceId);
                    jsonObject.put("device_name", deviceName);
                    jsonObject.put("token", token);
                } catch (JSONException e) {
                    Log.e("FCM", "Error creating JSON payload", e);
                    latch.countDown();
                    return;
                }
                RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                // execute is synchronous and blocks the callback's thread; try-with-resources
                // closes the response, and the finally releases the latch even when the call
                // throws an IOException.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Parse the response to extract the new token_saved_id
                        String responseBody = response.body().string();
                        String newTokenSavedId = parseTokenSavedId(responseBody);

                        // Success needs a response whose JSON carries token_saved_id; the user id
                        // is stored alongside it so WebAppInterface can skip registering the same
                        // user again.
                        if (newTokenSavedId != null) {
                            // Save the new token_saved_id
                            tokenManager.saveTokenSavedId(newTokenSavedId);
                            tokenManager.saveServerUserId(userId);
                            result[0] = true;
                        } else {
                            Log.e("FCM", "Failed to parse token_saved_id from server response");
                        }
                    } else {
                        // The error body is read only for the log message, and the response is
                        // still closed by the try-with-resources.
                        Log.e("FCM", "Failed to send token to server. Response: " + (response.body() != null ? response.body().string() : "No error body"));
                    }
                } catch (IOException e) {
                    Log.e("FCM", "Error sending token to server", e);
                } finally {
                    latch.countDown();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("FCM", "Error fetching URL", e);
                latch.countDown();
            }
        });

        try {
            // Wait for the asynchronous operation to complete
            latch.await();
        } catch (InterruptedException e) {
            // After an interrupt the result is returned as it stands, which is still false unless
            // the callback had already succeeded.
            Log.e("FCM", "Thread interrupted", e);
        }

        return result[0];
    }
    private boolean updateUserIdToToken(String userId) {
        final boolean[] result = {false};

        // Using CountDownLatch to wait for the asynchronous operation
        CountDownLatch latch = new CountDownLatch(1);

        // Fetch the specific URL by its key
        UrlUtils.fetchUrlByKey("updateUserIdToFcmUrl", new UrlUtils.UrlCallback() {
            @Override
            public void onSuccess(String url) {
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                // Retrieve the saved token_saved_id
                TokenManager tokenManager = new TokenManager(getApplicationContext());
                String tokenSavedId = tokenManager.getTokenSavedId();

                // Create the JSON payload
                JSONObject jsonObject = new JSONObject();

                // Without a stored record id there is nothing to attach the user id to, so no
                // request is made and the result stays false, which doWork turns into a retry.
                if (!tokenSavedId.isEmpty()) {
                    try {
                        jsonObject.put("token_saved_id", tokenSavedId);
                        jsonObject.put("user_id", userId);
                    } catch (JSONException e) {
                        Log.e("FCM", "Error creating JSON payload", e);
                        latch.countDown();
                        return;
                    }

                    RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();

                    try (Response response = client.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Save the new user_id
                            tokenManager.saveServerUserId(userId);
                            result[0] = true;
                        } else {
                            Log.e("FCM", "Failed to send token to server. Response: " + (response.body() != null ? response.body().string() : "No error body"));
                        }
                    } catch (IOException e) {
                        Log.e("FCM", "Error sending token to server", e);
                    } finally {
                        latch.countDown();
                    }
                }else{
                    latch.countDown();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("FCM", "Error fetching URL", e);
                latch.countDown();
            }
        });

        try {
            // Wait for the asynchronous operation to complete
            latch.await();
        } catch (InterruptedException e) {
            Log.e("FCM", "Thread interrupted", e);
        }

        return result[0];
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // ANDROID_ID is a per-device identifier from secure settings; the annotation silences the
        // lint warning about reading hardware ids.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "ABC" with model "ABC X1" gives "ABC X1", and
        // model "X1" gives "ABC X1" as well.
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }
    // Helper method to parse the token_saved_id from the server response
    private String parseTokenSavedId(String responseBody) {
        try {
            JSONObject jsonResponse = new JSONObject(responseBody);
            // getString throws when the key is absent, so a body that lacks token_saved_id or is
            // not a JSON object yields null.
            return jsonResponse.getString("token_saved_id");
        } catch (JSONException e) {
            Log.e("FCM", "Error parsing token_saved_id from server response", e);
            return null;
        }
    }
}
