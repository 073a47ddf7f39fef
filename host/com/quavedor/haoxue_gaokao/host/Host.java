package com.quavedor.haoxue_gaokao.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

/**
 * The part of Android that Robolectric leaves to its caller, for the console and the tests: it
 * starts the backend stand-in and points the app at it, creates the launcher activity, and then,
 * as the system would, starts the activities and services the app asks for (one task, launch modes
 * and flags as the manifest and intents give them), hands results back, and delivers the answers
 * of the gallery and the camera. It finds views by id name or text and acts on them, runs the main
 * looper until the app's HTTP calls have answered, and prints the screen.
 */
public class Host {
    private static BackendServer backend;

    /** One started activity: its controller, who started it and with which request code. */
    static class Record {
        final ActivityController<? extends Activity> controller;
        final Record caller;
        final int requestCode;

        Record(ActivityController<? extends Activity> controller, Record caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** An intent the host can't start itself (the gallery, the camera, a browser...). */
    static class Pending {
        final Intent intent;
        final Record caller;
        final int requestCode;

        Pending(Intent intent, Record caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Record> stack = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Pending pending;
    private boolean deviceReady;
    private int analyticsSeen;
    private int toastsSeen;

    /**
     * The backend stand-in, started once on a free loopback port; the app's base URL setting
     * points at it. Call it before the application is created.
     */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = BackendServer.startOnFreePort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("haoxue.server_url", backend.apiUrl());
        }
        // HTTP to other hosts (Qiniu's upload servers) goes to this stand-in, loopback stays direct;
        // set at each call, as each sandbox of the tests runs a stand-in of its own.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getListeningPort()));
        return backend;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the launcher activity, as a tap on the app's icon in the home screen does, on Wi-Fi.
     * While the app is on screen, the tap only brings it to the front, where it is already.
     */
    public Host launch() {
        if (deviceReady) {
            if (top() == null) startLauncher();
            return settle();
        }
        deviceReady = true;
        // The device's player decodes nothing: it plays every source, a recording or a download,
        // for three seconds.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Frames come with the app's clock, as a screen's do: a running animation no longer moves
        // the clock on by itself while the looper idles.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The device has a back camera, and its user has granted what the app's manifest asks for.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        try {
            shadowOf(app()).grantPermissions(app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startLauncher();
        return settle();
    }

    private void startLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app(), launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app().startActivity(main);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    // ---------- the system's part

    private ShadowInstrumentation instrumentation() {
        return shadowOf(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
    }

    /**
     * Carries out what the app asked for until nothing more is asked: activity starts, finishes
     * and service starts.
     */
    private boolean step() {
        boolean acted = false;
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = ReflectionHelpers.callInstanceMethod(instrumentation(), "getNextStartedActivityForResult")) != null) {
            ReflectionHelpers.callInstanceMethod(instrumentation(), "getNextStartedActivity");
            start(started.intent, started.requestCode);
            acted = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record record = stack.get(i);
            if (record.activity().isFinishing() && !record.activity().isDestroyed()) {
                finish(record);
                acted = true;
            }
        }
        for (View root : windows()) acted |= loadPages(root);
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
            acted = true;
        }
        return acted;
    }

    /**
     * The web engine's part: Robolectric loads no page, so each page a WebView is asked for is
     * reported loaded to its client.
     */
    private boolean loadPages(View view) {
        boolean acted = false;
        if (view instanceof android.webkit.WebView) {
            org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) view);
            String url = web.getLastLoadedUrl();
            if (url != null && !url.equals(loadedPages.get(view)) && web.getWebViewClient() != null) {
                loadedPages.put(view, url);
                web.getWebViewClient().onPageFinished((android.webkit.WebView) view, url);
                acted = true;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) acted |= loadPages(((ViewGroup) view).getChildAt(i));
        }
        return acted;
    }

    private final java.util.Map<View, String> loadedPages = new java.util.WeakHashMap<>();

    private void start(Intent intent, int requestCode) {
        Record caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : found) {
                if (app().getPackageName().equals(info.activityInfo.packageName)) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }
        if (component == null || !app().getPackageName().equals(component.getPackageName())) {
            pending = new Pending(intent, caller, requestCode);
            events.add("intent: " + describe(intent));
            return;
        }
        Class<? extends Activity> type;
        int launchMode;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            launchMode = app().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            events.add("not started: " + describe(intent));
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) destroy(stack.get(stack.size() - 1));
            caller = null;
        }
        Record existing = null;
        for (Record record : stack) {
            if (record.activity().getClass() == type) existing = record;
        }
        boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean reuse = existing != null && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && singleTop)
                || (singleTop && existing == stack.get(stack.size() - 1)));
        if (existing != null && !reuse && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.get(stack.size() - 1) != existing) destroy(stack.get(stack.size() - 1));
            destroy(existing);
            caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }
        if (reuse) {
            boolean onTop = existing == stack.get(stack.size() - 1);
            while (stack.get(stack.size() - 1) != existing) destroy(stack.get(stack.size() - 1));
            if (onTop) existing.controller.pause();
            existing.controller.newIntent(intent);
            if (onTop) existing.controller.resume();
            else existing.controller.restart().resume();
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Record(controller, requestCode >= 0 ? caller : null, requestCode));
        controller.setup();
    }

    private void finish(Record record) {
        boolean wasTop = record == stack.get(stack.size() - 1);
        int resultCode = shadowOf(record.activity()).getResultCode();
        Intent data = shadowOf(record.activity()).getResultIntent();
        destroy(record);
        if (record.caller != null && stack.contains(record.caller)) {
            deliverResult(record.caller, record.requestCode, resultCode, data);
        }
        if (wasTop && !stack.isEmpty()) {
            Record below = stack.get(stack.size() - 1);
            // One that finished itself on the result is not shown again.
            if (!below.activity().isFinishing()) below.controller.restart().resume();
        }
    }

    private void destroy(Record record) {
        ActivityController<? extends Activity> controller = record.controller;
        try {
            if (!record.activity().isDestroyed()) {
                if (androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                        .getLifecycleStageOf(record.activity()) == androidx.test.runner.lifecycle.Stage.RESUMED) {
                    controller.pause();
                }
                controller.stop().destroy();
            }
        } catch (RuntimeException e) {
            events.add("while closing " + record.activity().getClass().getSimpleName() + ": " + e);
        }
        stack.remove(record);
    }

    private void deliverResult(Record caller, int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, caller.activity(), "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(String.class, "host"));
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            for (Service running : services) {
                if (running.getClass() == type) {
                    running.onStartCommand(intent, 0, services.size());
                    events.add("service start command: " + type.getSimpleName());
                    return;
                }
            }
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, services.size()).get();
            services.add(service);
            events.add("service started: " + type.getSimpleName());
        } catch (Exception e) {
            events.add("service not started: " + describe(intent) + " " + e);
        }
    }

    public List<Service> services() {
        return services;
    }

    /**
     * Runs the main looper and carries out the app's requests until the app has settled: no HTTP
     * call is in flight, none came in a while and no thread of the app is at work.
     */
    public Host settle() {
        long deadline = BackendServer.realTime() + 20000;
        int quietRounds = 0;
        while (quietRounds < 3 && BackendServer.realTime() < deadline) {
            // A millisecond on the app's clock lets a pending frame lay out what an answer changed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            boolean acted = step();
            if (!acted && backend().quietFor(150) && !appThreadsBusy()) {
                quietRounds++;
            } else {
                quietRounds = 0;
            }
            // Real time: under Robolectric, Thread.sleep would move the app's clock on.
            java.util.concurrent.locks.LockSupport.parkNanos(30_000_000L);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /**
     * Lets the given time pass on the app's clock, settling as it goes.
     */
    public Host waitFor(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            for (View root : windows()) computeScroll(root);
            fireDueAlarms();
            step();
        }
        return settle();
    }

    /**
     * The system's alarm clock: each alarm that has come due goes off (a repeating one is set again).
     */
    private void fireDueAlarms() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wallClock = alarm.getType() == android.app.AlarmManager.RTC || alarm.getType() == android.app.AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * What a drawn frame does for scrolling views: Robolectric draws nothing, so a page turn or a
     * fling would never move on.
     */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) computeScroll(((ViewGroup) view).getChildAt(i));
        }
    }

    // ---------- finding and acting on views

    /**
     * The roots of the windows on screen, the front one last: the top activity's, then the
     * dialogs and popups shown over it.
     */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (top() == null) return roots;
        roots.add(top().getWindow().getDecorView());
        List<View> activityRoots = new ArrayList<>();
        for (androidx.test.runner.lifecycle.Stage stage : androidx.test.runner.lifecycle.Stage.values()) {
            for (Activity activity : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                    .getActivitiesInStage(stage)) {
                activityRoots.add(activity.getWindow().peekDecorView());
            }
        }
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        for (View view : views) {
            Activity owner = owner(view.getContext());
            if (!activityRoots.contains(view) && view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE
                    && (owner == null || owner == top())) {
                roots.add(view);
            }
        }
        return roots;
    }

    private static Activity owner(android.content.Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The visible view with this id name, or else with this text, in the front window that has
     * one.
     */
    public View find(String key) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (boolean onScreen : new boolean[]{true, false}) {
                View found = find(roots.get(i), key, true, onScreen);
                if (found == null) found = find(roots.get(i), key, false, onScreen);
                if (found != null) return found;
            }
            // A dialog is modal: what lies behind it can't be reached (a popup is not).
            if (i > 0 && "DecorView".equals(roots.get(i).getClass().getSimpleName())) break;
        }
        throw new AssertionError("No view \"" + key + "\" on screen:\n" + screen());
    }

    private View find(View view, String key, boolean byId, boolean onScreen) {
        if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        if (byId ? key.equals(idName(view)) : view instanceof TextView && key.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= firstUncovered(group); i--) {
                View found = find(group.getChildAt(i), key, byId, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }

    public boolean has(String key) {
        try {
            find(key);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    public String text(String key) {
        return ((TextView) find(key)).getText().toString();
    }

    public Host tap(String key) {
        if (top() == null && key.equals(app().getString(app().getApplicationInfo().labelRes))) {
            return launch();
        }
        View view = find(key);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        ViewParent parent = target.getParent();
        if (!target.isClickable() && !(parent instanceof AdapterView)) {
            // A label on a card whose tappable part is a sibling, such as its picture.
            View card = view.getParent() instanceof ViewGroup ? (View) view.getParent() : view;
            View sibling = clickableIn(card);
            if (sibling != null) target = sibling;
        }
        if (!target.isClickable() && parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(target);
            if (list.getOnItemClickListener() == null) {
                // A row that reads its own touches: a finger goes down on it and up again.
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
            } else {
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
            }
        } else {
            (target.isClickable() ? target : view).performClick();
        }
        // A finger's tap takes a moment, in which short animations such as a page turn end.
        return waitFor(600);
    }

    private static View clickableIn(View view) {
        if (view.isClickable() && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Shows a teacher tab (a FragmentDelegate of the fragment or timeline package) in place of the
     * top activity's content, as a tabbed teacher page would; nothing in the app hosts them.
     */
    public Host attach(String name, String teacherId) throws Exception {
        String base = "com.quavedor.haoxue_gaokao.";
        Class<?> type;
        try {
            type = Class.forName(base + "fragment." + name);
        } catch (ClassNotFoundException e) {
            type = Class.forName(base + "timeline." + name);
        }
        com.quavedor.haoxue_gaokao.fragment.FragmentDelegate fragment =
                (com.quavedor.haoxue_gaokao.fragment.FragmentDelegate) type.getDeclaredConstructor().newInstance();
        fragment.setTeacherId(teacherId);
        ((android.support.v4.app.FragmentActivity) top()).getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();
        return settle();
    }

    /**
     * Touches the view, holds it past a long press, and lets go.
     */
    public Host longPress(String key) {
        View view = find(key);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        return settle();
    }

    public Host type(String key, String text) {
        View view = find(key);
        if (!(view instanceof EditText)) {
            EditText inner = firstEditText(view);
            if (inner == null) throw new AssertionError(key + " takes no text");
            view = inner;
        }
        view.requestFocus();
        ((EditText) view).setText(text);
        return settle();
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A key press on the view; Enter in a text box is the keyboard's action key.
     */
    public Host key(String key, String keyCodeName) {
        View view = find(key);
        int code = KeyEvent.keyCodeFromString(keyCodeName);
        EditText edit = firstEditText(view);
        if (code == KeyEvent.KEYCODE_ENTER && edit != null) {
            int action = edit.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            edit.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        } else {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        return settle();
    }

    /**
     * A finger drag across the view in that direction, through its window.
     */
    public Host swipe(String key, String direction) {
        View view = find(key);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        float distance = 300 * view.getResources().getDisplayMetrics().density;
        float dx = "left".equals(direction) ? -distance : "right".equals(direction) ? distance : 0;
        float dy = "up".equals(direction) ? -distance : "down".equals(direction) ? distance : 0;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return waitFor(600);
    }

    /**
     * The system rebuilds the top activity from its saved state, as on a rotation.
     */
    public Host recreate() {
        Record old = stack.get(stack.size() - 1);
        android.os.Bundle state = new android.os.Bundle();
        old.controller.pause().saveInstanceState(state).stop().destroy();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(old.activity().getClass(), old.activity().getIntent());
        stack.set(stack.size() - 1, new Record(controller, old.caller, old.requestCode));
        controller.setup(state);
        return settle();
    }

    public Host back() {
        List<View> roots = windows();
        View front = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        Dialog dialog = null;
        for (Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && front == shown.getWindow().getDecorView()) dialog = shown;
        }
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        return settle();
    }

    /**
     * Answers the pending gallery or camera request with the file, as the picker would.
     */
    public Host pick(File file) throws IOException {
        if (pending == null) throw new AssertionError("Nothing asks for a file");
        Pending request = pending;
        pending = null;
        Intent data = null;
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            Files.copy(file.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else if ("com.android.camera.action.CROP".equals(request.intent.getAction())) {
            // The system's crop screen hands the picture back inline, at the size asked for.
            Bitmap picture = android.graphics.BitmapFactory.decodeFile(file.getPath());
            data = new Intent().putExtra("data", Bitmap.createScaledBitmap(picture,
                    request.intent.getIntExtra("outputX", picture.getWidth()), request.intent.getIntExtra("outputY", picture.getHeight()), true));
        } else {
            data = new Intent().setData(Uri.fromFile(file));
        }
        if (request.caller != null && stack.contains(request.caller) && request.requestCode >= 0) {
            deliverResult(request.caller, request.requestCode, Activity.RESULT_OK, data);
        }
        // The app reads and compresses the picture on threads of its own: settle waits for them.
        return settle();
    }

    private static boolean appThreadsBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Looper.getMainLooper().getThread() || thread.getKey().getState() != Thread.State.RUNNABLE) continue;
            StackTraceElement[] frames = thread.getValue();
            if (frames.length == 0 || frames[0].getClassName().startsWith("java.net") || frames[0].getClassName().startsWith("sun.nio")) continue;
            for (StackTraceElement frame : frames) {
                // The app's own threads, and the HTTP client of Qiniu's SDK setting up an upload.
                if (frame.getClassName().startsWith("com.quavedor.haoxue_gaokao.") && !frame.getClassName().contains(".host.")
                        || frame.getClassName().startsWith("okhttp3.")) return true;
            }
        }
        return false;
    }

    public Host broadcast(Intent intent) {
        app().sendBroadcast(intent);
        return settle();
    }

    /**
     * The front activity's window as a PNG (needs the native graphics mode).
     */
    public void shot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // The display draws a frame each 16 ms; a picture that has just come fades in over a few.
        for (int frame = 0; frame < 25; frame++) {
            bitmap.eraseColor(0);
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---------- printing

    /**
     * What happened outside the windows since the last call: toasts, intents for other apps,
     * services started.
     */
    public List<String> events() {
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            events.add("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text"));
        }
        toastsSeen = toasts.size();
        List<org.robolectric.shadows.ShadowLog.LogItem> analytics = org.robolectric.shadows.ShadowLog.getLogsForTag("MobclickAgent");
        for (int i = analyticsSeen; i < analytics.size(); i++) events.add("analytics: " + analytics.get(i).msg);
        analyticsSeen = analytics.size();
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    public String screen() {
        StringBuilder out = new StringBuilder();
        if (top() == null) {
            return "home screen: " + app().getString(app().getApplicationInfo().labelRes) + "\n";
        }
        out.append("activity: ").append(top().getClass().getName()).append('\n');
        for (View root : windows()) {
            out.append("window: ").append(root.getClass().getSimpleName()).append('\n');
            print(root, 1, out);
        }
        return out.toString();
    }

    private void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            out.append(String.format(Locale.ROOT, "%" + (depth * 2) + "s", ""));
            out.append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
            if (text != null && text.length() > 0) out.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            if (view instanceof Checkable) out.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            if (view instanceof android.widget.SeekBar) out.append(" [progress ").append(((android.widget.SeekBar) view).getProgress()).append(']');
            if (view.isSelected()) out.append(" [selected]");
            if (!view.isEnabled()) out.append(" [disabled]");
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = firstUncovered(group); i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1, out);
        }
    }

    /**
     * The index of the first child worth looking at: a later child that fills a frame with an
     * opaque background hides the ones before it.
     */
    private static int firstUncovered(ViewGroup group) {
        if (group instanceof android.widget.FrameLayout) {
            for (int i = group.getChildCount() - 1; i > 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.getBackground() != null
                        && child.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE
                        && child.getWidth() >= group.getWidth() && child.getHeight() >= group.getHeight()) {
                    return i;
                }
            }
        }
        return 0;
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() < 0x01000000) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " " + (intent.getData() == null ? "" : intent.getData() + " ")
                + (intent.getComponent() == null ? "" : intent.getComponent().getClassName());
    }
}
