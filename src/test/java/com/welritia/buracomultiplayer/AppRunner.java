/*
 * Keeps its own stack of Robolectric activity controllers in place of Android's back stack. launch
 * opens the manifest's launcher; run and waitFor then move the main looper's clock on in 50 ms
 * steps. After each step, follow turns newly started intents into screens pushed on the stack and
 * pops finished ones, handing results back and resuming the one beneath. Each screen that reaches
 * the front is recorded in screens, and close tears everything down so the next test starts fresh.
 */
package com.welritia.buracomultiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: runs the app under Robolectric the way Android would, from its launcher. It lets the main
 * looper run, brings each started activity to the front, drops finished ones (handing results back) and
 * notes each screen that comes to the front.
 */
public class AppRunner {

    /**
     * One open screen and the request code it was started with, -1 when no result is wanted;
     * follow uses the code to hand the screen's result back.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Bottom to top; the last entry is the front screen.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Simple class names in the order they came to the front, with repeats when a screen is
     * returned to.
     */
    public final List<String> screens = new ArrayList<>();
    /** The started intents that no screen of the app answers (a browser, the gallery, the camera). */
    public final List<Intent> others = new ArrayList<>();
    private final boolean print;

    public AppRunner(boolean print) {
        this.print = print;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity named in the manifest. */
    public Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Android lists the app's own task as running (SoundManager asks before each click sound);
        // Robolectric lists none unless told.
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = launcher.getComponent();
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        // Frames come every 16 ms of the app's clock, as on a device. By default Robolectric draws each frame at
        // once and moves the clock on, so screens that animate without end (the Dashboard's cards, a second
        // Dashboard after a new start) would keep the looper's idle() from ever returning.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        // -1: the launcher expects no result.
        open(launcher, -1);
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The topmost open screen of the class (it may be under others); null if none. */
    public <T extends Activity> T find(Class<T> screen) {
        // Searched from the top, so the newest match wins.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (screen.isInstance(stack.get(i).controller.get())) {
                return screen.cast(stack.get(i).controller.get());
            }
        }
        return null;
    }

    /** Lets the app's main looper run for ms milliseconds of its clock, following the screens. */
    public Activity run(long ms) {
        // The bound is inclusive: run(100) takes three steps, at 0, 50 and 100, so 150 ms of clock
        // pass, and run(0) still takes one.
        for (long t = 0; t <= ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            follow();
        }
        return front();
    }

    /**
     * Lets the app run (50 ms of its clock a step, with a short real pause for replies that come in on other
     * threads: the socket, HTTP) until the condition holds or realMs of real time have passed.
     */
    public boolean waitFor(BooleanSupplier condition, long realMs) {
        // Real time bounds the wait, not the app's clock, which moves 50 ms each round.
        long end = System.currentTimeMillis() + realMs;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            follow();
            // The condition is checked before the deadline, so one that holds after the last step
            // still returns true.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The short real pause lets other threads post their replies to the looper.
            sleep(10);
        }
    }

    /** Runs until a screen of the class is in front; null if none came within realMs. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> screen, long realMs) {
        return waitFor(() -> screen.isInstance(front()), realMs) ? (T) front() : null;
    }

    /**
     * Ends the run: destroys every screen (their static handlers go with them), closes the socket and drops
     * the app-wide singletons, which Robolectric would otherwise carry into the next test.
     */
    public void close() {
        // Top down, like a task unwinding; screens already destroyed are skipped.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i).controller;
            if (!controller.get().isDestroyed()) {
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
        stack.clear();
        // off removes the socket's listeners before disconnect, so the disconnect's own events
        // reach no screen.
        if (com.utils.SocketManager.instance != null && com.utils.SocketManager.instance.socket != null) {
            com.utils.SocketManager.instance.socket.off();
            com.utils.SocketManager.instance.socket.disconnect();
        }
        // A reconnect under way runs on a Timer of its own; left alone it would connect in the next run's app.
        if (com.utils.SocketManager.instance != null) {
            com.utils.SocketManager.instance.cancelReconnect();
        }
        // The socket client's HTTP calls (long polls, websockets) run on one client shared by every socket; the end
        // of the app's process would end those still open, and five open to the server make later ones wait.
        okhttp3.OkHttpClient http = org.robolectric.util.ReflectionHelpers.getStaticField(
                io.socket.engineio.client.Socket.class, "defaultOkHttpClient");
        if (http != null) {
            http.dispatcher().cancelAll();
        }
        // Lets what the teardown posted run before the singletons are dropped.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        com.utils.SocketManager.instance = null;
        // Cleared by reflection, as SocketManager.instance is directly above.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.utils.CommonData.class, "instance", null);
        // With its last screen gone the app's task is no longer running: the app is in the background.
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.emptyList());
    }

    /** Presses Back on the front screen. */
    public Activity back() {
        // The 100 ms run lets a finishing screen be popped and the one below resumed before the
        // new front is returned.
        front().onBackPressed();
        return run(100);
    }

    private void follow() {
        // Repeats until a whole pass changes nothing, since opening a screen can start or finish
        // others and a resumed screen can start more.
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            // Peeked first and consumed below, so the request code can be read from the front
            // screen's record beforehand, staying -1 when it has none.
            while ((next = shadowOf(app()).peekNextStartedActivity()) != null) {
                int requestCode = -1;
                if (front() != null) {
                    ShadowActivity.IntentForResult started = shadowOf(front()).getNextStartedActivityForResult();
                    if (started != null) {
                        requestCode = started.requestCode;
                    }
                }
                shadowOf(app()).getNextStartedActivity();
                // An intent naming no component goes to another app and is only noted in others.
                if (next.getComponent() != null) {
                    open(next, requestCode);
                    changed = true;
                } else {
                    others.add(next);
                }
            }
            // Top down, so removing an entry doesn't shift the ones still to check.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                Activity activity = entry.controller.get();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    // Only a popped top screen hands a result back and resumes the one below; a
                    // finished screen lower down just leaves the stack.
                    boolean top = i == stack.size() - 1;
                    stack.remove(i);
                    if (!activity.isDestroyed()) {
                        // A screen that called finish is still alive here, so its lifecycle is
                        // ended as Android would end it.
                        entry.controller.pause().stop().destroy();
                    }
                    if (top && !stack.isEmpty()) {
                        Activity under = front();
                        // Results go only to screens started with a code of 0 or more.
                        if (entry.requestCode >= 0) {
                            ShadowActivity finished = shadowOf(activity);
                            shadowOf(under).callOnActivityResult(entry.requestCode, finished.getResultCode(),
                                    finished.getResultIntent());
                        }
                        stack.get(stack.size() - 1).controller.restart().resume().visible();
                        shown(under);
                    }
                    changed = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
            // Pushed before its lifecycle runs, so front() already names it while it is being
            // created.
            stack.add(new Entry(controller, requestCode));
            controller.create().start().postCreate(null).resume().visible();
            // The screen below is paused and stopped only if it isn't finishing; one that finished
            // itself is popped by follow instead.
            if (below != null && !below.controller.get().isFinishing()) {
                below.controller.pause().stop();
            }
            shown(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void shown(Activity activity) {
        String name = activity.getClass().getSimpleName();
        screens.add(name);
        if (print) {
            System.out.println("screen: " + name);
        }
    }

    /** Draws the front screen as a person would see it into a PNG file (needs GraphicsMode NATIVE). */
    public void savePng(File file) throws IOException {
        View root = front().getWindow().getDecorView();
        // At least 1×1, as createBitmap rejects a zero width or height, which a view not yet laid
        // out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller instead of losing it.
            Thread.currentThread().interrupt();
        }
    }
}
