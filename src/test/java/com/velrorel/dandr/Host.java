package com.velrorel.dandr;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;
import com.velrorel.dandr.base.Singleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import shopbackend.ShopBackend;

import static org.robolectric.Shadows.shadowOf;

// The host's part of a run: a fresh app state pointed at the backend stand-in, MainActivity started,
// and the main looper and AsyncTask threads run until the app is idle
public class Host {
    // AsyncTasks run one at a time on this thread, counted until each has posted its result
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private static final AtomicInteger inFlight = new AtomicInteger();

    // The controller of the last started MainActivity, for pausing, resuming and new intents
    public static ActivityController<MainActivity> controller;

    // Starts the app with a saved session of the user of authToken, as after an earlier login
    public static MainActivity startLoggedIn(ShopBackend backend, String authToken) throws Exception {
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), "authToken", authToken);
        return start(backend);
    }

    public static MainActivity start(ShopBackend backend) throws Exception {
        Field instance = Singleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        Singleton.getInstance(RuntimeEnvironment.getApplication()).serverHost = backend.url();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            inFlight.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    inFlight.decrementAndGet();
                }
            });
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    // Starts MainActivity once more, holding the backend stand-in (as a slow network would) until input has
    // reached the still loading first screen, then settles
    public static MainActivity restartWhileLoading(ShopBackend backend, Runnable input) throws InterruptedException {
        controller.pause().stop().destroy();
        synchronized (backend) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            input.run();
        }
        settle();
        return controller.get();
    }

    // Ends a run: lets the app settle and stops image loading, so that nothing of it reaches the next run
    public static void stop() throws InterruptedException {
        settle();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        settle();
    }

    // The screen on top of the current tab
    public static Fragment top(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    // Lets time pass on the main looper (timers and polling), then settles
    public static void advance(Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    // Runs the main looper until no AsyncTask is queued or running and no message is due
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 2000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (inFlight.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            Thread.sleep(5);
        }
    }

    // Waits until no AsyncTask is queued or running, leaving what they posted to the main looper
    public static void awaitTasks() throws InterruptedException {
        while (inFlight.get() > 0) {
            Thread.sleep(5);
        }
    }

    // The texts of the visible TextViews under view, in layout order
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
