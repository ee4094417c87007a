/*
 * Tests the worker's error paths against a MockWebServer that serves both the URL directory and
 * the token endpoint; each test gets a new server through the directory property. Responses are
 * enqueued in the order the worker asks for them, the directory first and then the endpoint.
 * Failed and retried jobs are expected to leave TokenManager's stored values empty.
 */
package org.zenlazo.imss.saci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The worker's and the URL directory's error paths, against a server that misbehaves. */
@RunWith(RobolectricTestRunner.class)
public class TokenSenderWorkerTest {
    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void start() throws Exception {
        context = TestApp.freshApp();
        server.start();
        System.setProperty(UrlUtils.DIRECTORY_URL_PROPERTY, server.url("/urls").toString());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        System.clearProperty(UrlUtils.DIRECTORY_URL_PROPERTY);
    }

    private void serveDirectory(String key) {
        server.enqueue(new MockResponse().setBody("{\"" + key + "\": \"" + server.url("/fcm") + "\"}"));
    }

    @Test
    public void missingInputFailsAndUnknownWorkTypeRetries() throws Exception {
        Data noUser = new Data.Builder()
                .putString("work_type", "sendTokenToServer")
                .putString("fcm_token", "token-1")
                .build();
        // A missing user_id ends in FAILED, an unknown work_type ends in retry, and neither
        // reaches the server.
        assertEquals(WorkInfo.State.FAILED, TestApp.runWork(context, noUser).getState());
        assertTrue(TestApp.retried(TestApp.runWork(context, TestApp.tokenWork("other"))));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void directoryErrorsEndInRetry() throws Exception {
        // Three directory failures, each expected to retry: the first answer lacks saveFcmUrl so
        // getString throws, the second is a 500, and after shutdown the connection is refused.
        serveDirectory("webAppUrl");
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"saveFcmUrl\": \"x\"}"));
        assertTrue(TestApp.retried(TestApp.runWork(context, TestApp.tokenWork("sendTokenToServer"))));
        assertTrue(TestApp.retried(TestApp.runWork(context, TestApp.tokenWork("sendTokenToServer"))));
        server.shutdown();
        assertTrue(TestApp.retried(TestApp.runWork(context, TestApp.tokenWork("sendTokenToServer"))));
        assertEquals("", new TokenManager(context).getTokenSavedId());
    }

    @Test
    public void answerWithoutTokenSavedIdRetries() throws Exception {
        serveDirectory("saveFcmUrl");
        server.enqueue(new MockResponse().setBody("{}"));
        assertTrue(TestApp.retried(TestApp.runWork(context, TestApp.tokenWork("sendTokenToServer"))));
        // The first request taken is the directory lookup; the second is the POST, whose JSON body
        // must carry the token.
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"token\":\"token-1\""));
        assertEquals("", new TokenManager(context).getServerUserId());
    }

    @Test
    public void updateWithoutSavedIdSendsNothingAndRetries() throws Exception {
        serveDirectory("updateUserIdToFcmUrl");
        // Only the directory is asked, because with no saved record id the update is not sent.
        assertTrue(TestApp.retried(TestApp.runWork(context, TestApp.tokenWork("updateUserId"))));
        assertEquals(1, server.getRequestCount());
    }
}
