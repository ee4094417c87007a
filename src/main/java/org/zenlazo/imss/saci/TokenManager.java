/*
 * Keeps two ids in the shared preferences file, the record id the server returned for this
 * device's token and the user id last registered, and turns token registration requests into
 * background work. sendTokenToServer and updateUserId first fetch the current Firebase messaging
 * token asynchronously. They then pass the token, the user id and a work type string to makeWork,
 * which enqueues a TokenSenderWorker that runs only once a network is connected. The worker reads
 * and writes the same preferences through its own instance, so both ids persist across launches
 * and are seen by every instance.
 */
package org.zenlazo.imss.saci;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

public class TokenManager {
    private static TokenManager instance;
    private static final String PREFS_NAME = "MyAppPrefs";
    /**
     * Shared by every enqueued request, so WorkManager holds the work until a connected network is
     * available and then runs it.
     */
    private static final Constraints NETWORK_CONSTRAINTS = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    private static final String SAVED_ID_KEY = "token_saved_id";
    private static final String SERVER_USER_ID = "sever_user_id";
    private final SharedPreferences sharedPreferences;

    public TokenManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Public method to access the singleton instance
    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) {
            // Storing the application context rather than the caller's keeps the static field from
            // holding on to an activity for the life of the process.
            instance = new TokenManager(context.getApplicationContext());
        }
        return instance;
    }

    // Save the token_saved_id
    public void saveTokenSavedId(String tokenSavedId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SAVED_ID_KEY, tokenSavedId);
        // apply changes the in-memory value at once and writes to disk in the background, so a get
        // right after this already sees the new id.
        editor.apply();
    }

    public void saveServerUserId(String serverUserId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SERVER_USER_ID, serverUserId);
        editor.apply();
    }

    // Retrieve the token_saved_id
    public String getTokenSavedId() {
        // Returns the empty default when no id has been stored yet or after it was removed.
        return sharedPreferences.getString(SAVED_ID_KEY, "");
    }

    public String getServerUserId() {
        return sharedPreferences.getString(SERVER_USER_ID, "");
    }

    // Clear the token_saved_id
    private void clearTokenSavedId() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SAVED_ID_KEY);
        editor.apply();
    }

    private void clearServerUserId() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SERVER_USER_ID);
        editor.apply();
    }

    public void sendTokenToServer(Context context, String userId) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        makeWork(context, "sendTokenToServer", token, userId);
                    } else {
                        Log.e("FCM", "Failed to get FCM token", task.getException());
                    }
                });
    }

    public void updateUserId(Context context, String userId) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        makeWork(context, "updateUserId", token, userId);
                    } else {
                        Log.e("FCM", "Failed to get FCM token", task.getException());
                    }
                });
    }

    public void handleTokenRefresh(Context context, String userId, String newToken, Boolean isNew) {
        // isNew is a boxed Boolean and is unboxed here, so passing null throws a
        // NullPointerException. Removing the old record id first makes the worker's payload fall
        // back to the empty default.
        if (isNew) {
            clearTokenSavedId();
        }
        makeWork(context, "sendTokenToServer", newToken, userId);
    }

    private void makeWork(Context context, String workType, String token, String userId) {
        // These keys must match the ones TokenSenderWorker.doWork reads; a null token or user id
        // leaves its key absent, and the worker then fails without retrying.
        Data inputData = new Data.Builder()
                .putString("work_type", workType)
                .putString("fcm_token", token)
                .putString("user_id", userId)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TokenSenderWorker.class)
                .setInputData(inputData)
                .setConstraints(NETWORK_CONSTRAINTS)
                .build();

        // No unique name is used, so each call enqueues its own request and each one posts to the
        // server.
        WorkManager.getInstance(context).enqueue(workRequest);
    }
}
