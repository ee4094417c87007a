/*
 * Tracks which Firebase messaging topics the app has subscribed to, mirrored as a string set in
 * the same preferences file TokenManager uses. subscribeToTopic and unsubscribeFromTopic check the
 * stored set first and call Firebase only when the state would change. They update the set from
 * the task's completion listener once Firebase reports success. Because the set changes only after
 * success, a failed call leaves the stored state as it was, so a later call tries again.
 */
package org.zenlazo.imss.saci;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

public class TopicManager {
    private static TopicManager instance;
    private static final String PREFS_NAME = "MyAppPrefs";
    private final SharedPreferences sharedPreferences;
    private static final String TOPICS_KEY = "subscribed_topics";

    public TopicManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Public method to access the singleton instance
    public static synchronized TopicManager getInstance(Context context) {
        if (instance == null) {
            instance = new TopicManager(context.getApplicationContext());
        }
        return instance;
    }

    // Check if a topic is already subscribed
    public boolean isTopicSubscribed(String topic) {
        // An empty set stands in when nothing has been stored; the returned set is only read here,
        // not changed.
        Set<String> subscribedTopics = sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>());
        return subscribedTopics.contains(topic);
    }

    // Save the subscribed topic
    public void saveSubscribedTopic(String topic) {
        // The set returned by getStringSet must not be modified, so a copy is changed and written
        // back.
        Set<String> subscribedTopics = new HashSet<>(sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>()));
        subscribedTopics.add(topic);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(TOPICS_KEY, subscribedTopics);
        editor.apply();
    }

    // Subscribe to a topic
    public void subscribeToTopic(String topic) {
        if (!isTopicSubscribed(topic)) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d("FCM", "Subscribed to topic: " + topic);
                            // Recording the topic only after Firebase confirms it means a failed
                            // subscription stays absent from the set.
                            saveSubscribedTopic(topic);
                        } else {
                            Log.e("FCM", "Failed to subscribe to topic", task.getException());
                        }
                    });
        } else {
            Log.d("FCM", "Already subscribed to topic: " + topic);
        }
    }

    // Unsubscribe from a topic
    public void unsubscribeFromTopic(String topic) {
        if (isTopicSubscribed(topic)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d("FCM", "Unsubscribed from topic: " + topic);
                            removeSubscribedTopic(topic);
                        } else {
                            Log.e("FCM", "Failed to unsubscribe from topic", task.getException());
                        }
                    });
        } else {
            Log.d("FCM", "Topic not subscribed: " + topic);
        }
    }

    // Remove a subscribed topic
    private void removeSubscribedTopic(String topic) {
        // Same copy-then-write pattern as saveSubscribedTopic; removing a topic that is not in the
        // set leaves it unchanged.
        Set<String> subscribedTopics = new HashSet<>(sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>()));
        subscribedTopics.remove(topic);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(TOPICS_KEY, subscribedTopics);
        editor.apply();
    }

    // Get all subscribed topics
    public Set<String> getSubscribedTopics() {
        // Callers get the set from getStringSet as it is and, like the methods above, must not
        // modify it.
        return sharedPreferences.getStringSet(TOPICS_KEY, new HashSet<>());
    }
}
