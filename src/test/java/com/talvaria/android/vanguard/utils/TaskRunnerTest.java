/*
 * Runs a TaskRunner subclass under Robolectric and records each callback in calls, together with
 * whether it ran on the main looper thread. Three latches set the order: started opens once the
 * background step is running, release holds that step until the test lets it go, and finished
 * opens after the step publishes progress. runToEnd then pumps the main looper so the queued
 * callbacks run before the recorded list is compared.
 */
package com.talvaria.android.vanguard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskRunnerTest {

    private final Thread main = Looper.getMainLooper().getThread();
    private final List<String> calls = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);

    private class Task extends TaskRunner<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            calls.add("pre " + (Thread.currentThread() == main));
        }

        @Override
        protected String doInBackground(String... params) {
            calls.add("background " + (Thread.currentThread() == main));
            started.countDown();
            try {
                // A timeout does not count as a failure here: the false result of await is
                // ignored, so after 5 s the step still publishes progress and returns.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return null;
            }
            publishProgress(50);
            finished.countDown();
            return params[0] + " done";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress " + values[0] + " " + (Thread.currentThread() == main));
        }

        @Override
        protected void onPostExecute(String result) {
            calls.add(result + " " + (Thread.currentThread() == main));
        }
    }

    private void runToEnd() throws InterruptedException {
        release.countDown();
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        // Idling runs the callbacks posted to the main looper. The loop stops once four entries
        // are recorded or after 100 rounds of 10 ms.
        for (int i = 0; i < 100 && calls.size() < 4; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void backgroundWorkRunsOffTheMainThreadAndCallbacksOnIt() throws InterruptedException {
        new Task().execute("job");
        ShadowLooper.idleMainLooper();
        runToEnd();
        assertEquals("[pre true, background false, progress 50 true, job done true]", calls.toString());
    }

    @Test
    public void cancelledTaskGetsNoResult() throws InterruptedException {
        Task task = new Task();
        task.execute("job");
        ShadowLooper.idleMainLooper();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        task.cancel(false);
        runToEnd();
        assertTrue(task.isCancelled());
        // When the task is cancelled before release, neither the progress nor the result is
        // recorded, even though the background step still calls publishProgress and returns.
        assertEquals("[pre true, background false]", calls.toString());
    }
}
