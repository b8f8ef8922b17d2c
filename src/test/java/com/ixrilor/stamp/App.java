package com.ixrilor.stamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixrilor.stamp.activity.IntroActivity;
import com.ixrilor.stamp.manager.AppDataManager;
import com.norletro.echoss.service.sdk.StampBaseWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StampServer;

/**
 * The tests' host: a prepared phone, the stand-in server, and the app started as the launcher
 * starts it.
 */
public class App {

    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.prepare(app);
        StampServer.start();
        return app;
    }

    /**
     * The server answers from a copy of its data whose settings are these ("key=value") alone.
     */
    public static File serverData(String... settings) throws Exception {
        Path source = new File(System.getProperty("stamp.data")).toPath();
        Path copy = Files.createTempDirectory("stamp-data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Properties properties = new Properties();
        for (String setting : settings) {
            properties.load(new java.io.StringReader(setting));
        }
        try (FileOutputStream out = new FileOutputStream(copy.resolve("settings.properties").toFile())) {
            properties.store(out, null);
        }
        StampServer.start(copy.toFile());
        return copy.toFile();
    }

    public static ActivityController<IntroActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Launches the app and runs it until its start page is open.
     */
    public static ActivityController<IntroActivity> launchToPage() {
        final int pages = AppDataManager.getInstance().getPageLength();
        ActivityController<IntroActivity> controller = launch();
        runUntil(() -> AppDataManager.getInstance().getPageLength() > pages);
        return controller;
    }

    /**
     * Ends what the test started, as the user leaving the app does.
     */
    public static void close() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while the app's threads work, until done (10 s at most).
     */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static StampBaseWebView page() {
        return AppDataManager.getInstance().getPrevView()._webView;
    }

    public static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Runs until the web view loads a javascript: URL that calls the function, and returns it.
     */
    public static String awaitCall(WebView webView, String function) {
        runUntil(() -> String.valueOf(lastUrl(webView)).startsWith("javascript:" + function + "("));
        return lastUrl(webView);
    }
}
