/*
 * Shared setup for the Robolectric tests. It starts and stops the Python backend as a separate
 * process and points UrlUtils at it through a system property. It resets process-wide singletons
 * so each test gets a fresh WorkManager and app state, pulls the page bridge out of an activity's
 * WebView, and enqueues or waits for TokenSenderWorker jobs. startBackend must run before anything
 * fetches a URL, and stopBackend clears the property again.
 */
package org.zenlazo.imss.saci;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the app as the system would in Robolectric, with the backend replacement beside it. */
final class TestApp {
    /**
     * One backend process for each test class; startBackend sets it and stopBackend destroys it.
     */
    private static Process backend;

    static void startBackend() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is read and then released so the
        // backend can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Merging stderr into stdout puts a startup error in the first line read and in the echoed
        // output.
        backend = new ProcessBuilder("python3", "stubs/backend.py", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        // readLine blocks until the backend prints its first line, and anything but the ready
        // banner stops the test class.
        if (!output.readLine().startsWith("backend listening")) {
            throw new IllegalStateException("backend did not start");
        }
        // Echoes what the backend prints, so a run shows what the app sent.
        Thread echo = new Thread(() -> output.lines().forEach(System.out::println));
        // As a daemon the echo thread does not keep the JVM alive after the tests; it also keeps
        // draining the process's output.
        echo.setDaemon(true);
        echo.start();
        System.setProperty(UrlUtils.DIRECTORY_URL_PROPERTY, "http://127.0.0.1:" + port + "/urls");
    }

    static void stopBackend() {
        backend.destroy();
        System.clearProperty(UrlUtils.DIRECTORY_URL_PROPERTY);
    }

    /**
     * Clears the singletons an earlier test left behind, gives the device a validated network and
     * starts the app's InitializationProvider, which sets WorkManager up.
     */
    static Context freshApp() throws Exception {
        // Each pair is a class name and a static field. Nulling it drops the instance an earlier
        // test built, so WorkManager, the startup initializer, TokenManager and TopicManager are
        // made anew.
        String[][] singletons = {
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                {"androidx.startup.AppInitializer", "sInstance"},
                {TokenManager.class.getName(), "instance"},
                {TopicManager.class.getName(), "instance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Gives the active network INTERNET and VALIDATED capabilities, so the device reports a
        // validated internet connection to anything that checks.
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Must come after the singletons are cleared, or the initializer finds its old instance
        // and sets nothing up again.
        Robolectric.setupContentProvider(InitializationProvider.class);
        return context;
    }

    static WebAppInterface bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        // The cast holds because onCreate registers a WebAppInterface under "Android".
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Fixed token and user for one TokenSenderWorker job; workType picks what the job does.
     */
    static Data tokenWork(String workType) {
        return new Data.Builder()
                .putString("work_type", workType)
                .putString("fcm_token", "token-1")
                .putString("user_id", "u1")
                .build();
    }

    static WorkInfo runWork(Context context, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TokenSenderWorker.class)
                .setInputData(input)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(request);
        // Waits on this one request and wraps its info in a one-item list, so await can treat it
        // like a tagged query.
        return await(() -> List.of(workManager.getWorkInfoById(request.getId()).get()), 1).get(0);
    }

    static List<WorkInfo> awaitTokenWork(Context context, int count) throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        // WorkManager tags each request with the worker's class name, so this counts every job of
        // the test, earlier steps included.
        return await(() -> workManager.getWorkInfosByTag(TokenSenderWorker.class.getName()).get(), count);
    }

    static boolean retried(WorkInfo info) {
        // A job that returned retry goes back to ENQUEUED with one attempt counted, and
        // WorkManager's backoff keeps it from running again during the wait.
        return info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 1;
    }

    /** Runs the main looper, where Task listeners run, until count jobs have run once. */
    private static List<WorkInfo> await(Callable<List<WorkInfo>> query, int count) throws Exception {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round drains the main looper before
        // querying, and returns once at least count jobs are all finished or retried once.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = query.call();
            if (infos.size() >= count && infos.stream().allMatch(
                    info -> info.getState().isFinished() || retried(info))) {
                return infos;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the work did not run");
    }
}
