/*
 * End-to-end tests of the token jobs. The page bridge or TokenManager enqueues TokenSenderWorker
 * jobs, WorkManager runs them against the Python backend, and the tests read the results back
 * through a new TokenManager. Each test starts from freshApp and a new activity, while the backend
 * runs once for the class.
 */
package org.zenlazo.imss.saci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The token jobs end to end: page bridge, TokenManager, WorkManager, worker, backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TokenJobsTest {
    private Context context;
    private WebAppInterface bridge;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestApp.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        TestApp.stopBackend();
    }

    @Before
    public void start() throws Exception {
        // freshApp must run before the activity is built, so the activity and bridge see the reset
        // singletons.
        context = TestApp.freshApp();
        bridge = TestApp.bridge(Robolectric.setupActivity(MainActivity.class));
    }

    private TokenManager tokens() {
        // A new TokenManager per read, so each check sees stored state rather than fields held by
        // an object kept across jobs.
        return new TokenManager(context);
    }

    private static boolean allSucceeded(List<WorkInfo> infos) {
        return infos.stream().allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED);
    }

    @Test
    public void saveFcmTokenToServerSavesRecordOncePerUser() throws Exception {
        bridge.saveFcmTokenToServer("u1", "yes");
        assertTrue(allSucceeded(TestApp.awaitTokenWork(context, 1)));
        assertFalse(tokens().getTokenSavedId().isEmpty());
        assertEquals("u1", tokens().getServerUserId());
        assertTrue(TopicManager.getInstance(context).isTopicSubscribed("saci"));

        // A second save for the same user is expected to enqueue no job, so the tagged count stays
        // at one.
        bridge.saveFcmTokenToServer("u1", "no");
        assertEquals(1, TestApp.awaitTokenWork(context, 1).size());
    }

    @Test
    public void updateUserIdToFcmTokenPostsNewUser() throws Exception {
        bridge.saveFcmTokenToServer("u1", "yes");
        TestApp.awaitTokenWork(context, 1);
        String savedId = tokens().getTokenSavedId();

        // The update is the second tagged job; it must change the user while keeping the saved
        // record id.
        bridge.updateUserIdToFcmToken("u2");
        assertTrue(allSucceeded(TestApp.awaitTokenWork(context, 2)));
        assertEquals("u2", tokens().getServerUserId());
        assertEquals(savedId, tokens().getTokenSavedId());
    }

    @Test
    public void handleTokenRefreshMakesNewRecordOnlyWhenNew() throws Exception {
        TokenManager manager = TokenManager.getInstance(context);
        manager.handleTokenRefresh(context, "u1", "token-1", false);
        TestApp.awaitTokenWork(context, 1);
        String first = tokens().getTokenSavedId();

        // Without the new-record flag a refreshed token is expected to keep the existing record
        // id.
        manager.handleTokenRefresh(context, "u1", "token-2", false);
        TestApp.awaitTokenWork(context, 2);
        assertEquals(first, tokens().getTokenSavedId());

        // With the flag set, a third job runs and a different record id must be stored.
        manager.handleTokenRefresh(context, "u1", "token-3", true);
        assertTrue(allSucceeded(TestApp.awaitTokenWork(context, 3)));
        assertNotEquals(first, tokens().getTokenSavedId());
    }
}
