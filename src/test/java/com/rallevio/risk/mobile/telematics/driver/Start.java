package com.rallevio.risk.mobile.telematics.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import backend.BackendServer;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JsonReadableMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The program's start command: runs the app under Robolectric as its Android host (the Application
 * from the manifest, the launcher activity through create and resume) and plays the JS side from a
 * script, one line each:
 * <pre>
 *   Module method [JSON argument ...]   calls the @ReactMethod of that name on the module of that name
 *   gps lat lon [speed m/s] [accuracy m] a GPS fix from the device
 *   wait seconds                         lets time pass
 * </pre>
 * Promise results and device events are printed. After each line it plays the part of Android that
 * Robolectric leaves out: it runs started services, JobIntentService work, due JobScheduler jobs and
 * due alarms, and runs the main looper, until the program is quiet. The device has an ANDROID_ID and
 * a Wi-Fi network, and its user grants the permissions that the app asks for. {url} in a line stands
 * for the backend's URL.
 * <p>
 * {@code mvn -q test -Dtest=Start -Dscript=start.script [-DserviceUrl=http://127.0.0.1:8765]}:
 * without serviceUrl it starts the backend stand-in on 127.0.0.1:8765 unless one listens there.
 * The name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class Start {

    private static final List<Object[]> enqueuedWork = new ArrayList<>();

    /** Robolectric's JobScheduler keeps the job but drops the work of enqueue: this keeps it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowWorkJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (enqueuedWork) {
                enqueuedWork.add(new Object[] {job, work.getIntent()});
            }
            return super.enqueue(job, work);
        }
    }

    private Application app;
    private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor();
    private final ExecutorService jobThread = Executors.newSingleThreadExecutor();
    private final List<Future<?>> running = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** What it printed, for tests. */
    public final List<String> printed = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String url = System.getProperty("serviceUrl");
        if (url == null) {
            url = "http://127.0.0.1:8765";
            startBackend(URI.create(url).getPort());
        }
        run(Files.readAllLines(Paths.get(System.getProperty("script", "start.script"))), url);
    }

    /** Starts the app and plays the script; {url} in a line stands for the backend's URL. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run(List<String> script, String url) throws Exception {
        enqueuedWork.clear();
        app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // the user grants every permission the app asks for
        String[] permissions = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) shadowOf(app).grantPermissions(permissions);
        // the device is on a Wi-Fi network with internet access
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // the online check asks this machine, not the fixed addresses that its settings name
        SdkSettingUtil.setStringSetting(app, SdkSetting.ONLINE_CHECK_PING_ADDRESS, "127.0.0.1");
        SdkSettingUtil.setStringSetting(app, SdkSetting.ONLINE_CHECK_HTTP_ADDRESS, url);
        ReactInstanceManager host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        host.setDeviceEventEmitter((name, data) -> out("event " + name + " " + data));

        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out("dialog " + shadowOf(dialog).getTitle());
        }
        settle(null);

        for (String line : script) {
            line = line.trim().replace("{url}", url);
            if (line.isEmpty() || line.startsWith("#")) continue;
            out("> " + line);
            play(host.getNativeModules(), line);
        }
    }

    void out(String line) {
        System.out.println(line);
        synchronized (printed) {
            printed.add(line);
        }
    }

    private void startBackend(int port) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return;
        } catch (IOException nothingListens) {
            // start our own
        }
        BackendServer.start(port);
    }

    /** Plays one script line. */
    void play(List<NativeModule> modules, String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
            settle(null);
        } else if (words[0].equals("gps")) {
            String[] v = line.split("\\s+");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(v[1]));
            fix.setLongitude(Double.parseDouble(v[2]));
            fix.setSpeed(v.length > 3 ? Float.parseFloat(v[3]) : 0f);
            fix.setAccuracy(v.length > 4 ? Float.parseFloat(v[4]) : 5f);
            fix.setTime(ShadowSystem.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            settle(null);
        } else {
            call(modules, words[0], words[1], words.length > 2 ? words[2] : "");
        }
    }

    /** Calls a module method as JS does, on the native-modules thread, and waits for its promise. */
    void call(List<NativeModule> modules, String moduleName, String methodName, String json) throws Exception {
        List<Object> values = new ArrayList<>();
        JSONTokener tokener = new JSONTokener(json);
        while (tokener.nextClean() != 0) {
            tokener.back();
            values.add(tokener.nextValue());
        }
        for (NativeModule module : modules) {
            if (!module.getName().equals(moduleName)) continue;
            for (Method method : module.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                boolean hasPromise = types.length > 0 && types[types.length - 1] == Promise.class;
                if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)
                        || types.length - (hasPromise ? 1 : 0) != values.size()) continue;
                Object[] args = new Object[types.length];
                for (int i = 0; i < values.size(); i++) {
                    args[i] = fromJson(values.get(i), types[i]);
                }
                final String name = moduleName + "." + methodName;
                final AtomicBoolean settled = new AtomicBoolean(!hasPromise);
                if (hasPromise) {
                    args[types.length - 1] = new Promise() {
                        @Override
                        public void resolve(Object value) {
                            out(name + " resolve " + value);
                            settled.set(true);
                        }

                        @Override
                        public void reject(String code, String message) {
                            out(name + " reject " + code + " " + message);
                            settled.set(true);
                        }

                        @Override
                        public void reject(Throwable throwable) {
                            out(name + " reject " + throwable);
                            settled.set(true);
                        }
                    };
                }
                running.add(nativeModulesThread.submit(() -> {
                    try {
                        method.invoke(module, args);
                    } catch (InvocationTargetException e) {
                        out(name + " threw " + e.getCause());
                        settled.set(true);
                    }
                    return null;
                }));
                settle(settled);
                if (!settled.get()) out(name + " no answer yet");
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + moduleName + "." + methodName + " with "
                + values.size() + " arguments");
    }

    static Object fromJson(Object value, Class<?> type) {
        if (value == JSONObject.NULL) return null;
        if (type == ReadableMap.class) return new JsonReadableMap((JSONObject) value);
        if (type == String.class) return value.toString();
        if (type == int.class) return ((Number) value).intValue();
        if (type == double.class) return ((Number) value).doubleValue();
        return value;
    }

    /**
     * Runs what Android would run until the program is quiet for half a second and, if given, the
     * promise has settled (or 30 seconds have passed).
     */
    void settle(AtomicBoolean settled) throws Exception {
        long deadline = System.nanoTime() + 30_000_000_000L;
        long quietSince = System.nanoTime();
        while (System.nanoTime() < deadline) {
            if (step()) {
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > 500_000_000L && (settled == null || settled.get())) {
                return;
            } else {
                Thread.sleep(10);
            }
        }
    }

    /** One round of Android's part; true if anything ran or still runs. */
    boolean step() throws Exception {
        boolean busy = false;
        for (Future<?> future : new ArrayList<>(running)) {
            if (future.isDone()) {
                running.remove(future);
                try {
                    future.get();
                } catch (ExecutionException e) {
                    out("threw " + e.getCause());
                }
            }
            busy = true;
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
            busy = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), intent).create();
                services.put(cls, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            busy = true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey()).destroy();
            }
        }
        // JobIntentService work: onHandleWork on a worker thread, as the service's own queue does
        List<Object[]> work;
        synchronized (enqueuedWork) {
            work = new ArrayList<>(enqueuedWork);
            enqueuedWork.clear();
        }
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (Object[] item : work) {
            JobInfo job = (JobInfo) item[0];
            scheduler.cancel(job.getId());
            ServiceController<? extends Service> service =
                    Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create();
            Method onHandleWork = findMethod(service.get().getClass(), "onHandleWork", Intent.class);
            running.add(jobThread.submit(() -> {
                onHandleWork.invoke(service.get(), item[1]);
                return null;
            }));
            busy = true;
        }
        // JobScheduler jobs of JobServices (their constraints are taken as met)
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Class<?> cls = Class.forName(job.getService().getClassName());
            if (!JobService.class.isAssignableFrom(cls)) continue;
            scheduler.cancel(job.getId());
            ServiceController<? extends Service> service =
                    Robolectric.buildService(cls.asSubclass(Service.class)).create();
            ((JobService) service.get()).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null));
            busy = true;
        }
        // due alarms
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME
                    || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : ShadowSystem.currentTimeMillis();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
                busy = true;
            }
        }
        return busy;
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
