/*
 * Checks that TopicManager records a topic only once the messaging Task completes, which needs the
 * main looper drained, and that repeated or unknown calls leave the set unchanged.
 */
package org.zenlazo.imss.saci;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TopicManagerTest {

    @Test
    public void recordsTopicsOnlyAfterTheServiceConfirms() throws Exception {
        TopicManager topics = new TopicManager(TestApp.freshApp());
        topics.subscribeToTopic("saci");
        // The Task is already complete, but its listener runs on the main looper, so nothing is
        // recorded before idle.
        assertEquals(Set.of(), topics.getSubscribedTopics());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("saci"), topics.getSubscribedTopics());

        // Subscribing again must not log a second confirmation, and leaving a topic never joined
        // keeps saci in the set.
        topics.subscribeToTopic("saci");
        topics.unsubscribeFromTopic("news");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("saci"), topics.getSubscribedTopics());
        assertEquals(1, ShadowLog.getLogsForTag("FCM").stream()
                .filter(log -> log.msg.equals("Subscribed to topic: saci")).count());

        topics.unsubscribeFromTopic("saci");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of(), topics.getSubscribedTopics());
    }
}
