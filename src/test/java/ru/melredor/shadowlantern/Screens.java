package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import sites.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start command share: the site stand-in, the looper, the screen's texts,
 * finding and clicking what a screen shows, and the activities the app starts.
 */
final class Screens {
    private Screens() { }

    /** Starts the site stand-in on a content folder and points the home-server setting at it. */
    static SiteServer site(Path content) throws IOException {
        Files.createDirectories(content);
        SiteServer site = new SiteServer(content, 0).start();
        prefs().edit().putString(NetworkAccess.HOME, site.base()).commit();
        return site;
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lantern", Context.MODE_PRIVATE);
    }

    /** Runs the main looper while background work posts back to it. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts and content descriptions under a view, in drawing order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, "", texts);
        return texts;
    }

    static void collect(View view, String indent, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(indent + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            texts.add(indent + "[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), indent + "  ", texts);
    }

    /** The site stand-in for one test (a rule), serving a temporary content folder of its own. */
    static final class Site extends ExternalResource {
        private final TemporaryFolder folder = new TemporaryFolder();
        Path content;
        private SiteServer server;

        @Override
        protected void before() throws IOException {
            folder.create();
            content = folder.newFolder("site").toPath();
            start();
        }

        @Override
        protected void after() {
            stop();
            folder.delete();
        }

        /** Starts the stand-in on content and points the home-server setting at it. */
        void start() throws IOException {
            server = site(content);
        }

        /** Stops it, as a site outage would. */
        void stop() {
            server.stop();
        }
    }

    /** Process-wide services start afresh, as in a new process: each test has its own application. */
    static void freshProcess(Class<?>... types) throws IllegalAccessException {
        for (Class<?> type : types)
            for (Field field : type.getDeclaredFields())
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
    }

    /** Runs the looper until the condition holds, 30 s at most (background work is slow here). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) settle(50);
    }

    /** Waits until the screen's texts hold text (results come from background work). */
    static void waitFor(Activity activity, String text) throws InterruptedException {
        await(() -> screen(activity).contains(text));
        assertTrue(text + " in\n" + screen(activity), screen(activity).contains(text));
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The latest dialog's window. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** How many window focus listeners the activity's window holds. */
    static int focusListeners(Activity activity) throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnWindowFocusListeners");
        field.setAccessible(true);
        Collection<?> listeners = (Collection<?>) field.get(decor(activity).getViewTreeObserver());
        return listeners == null ? 0 : listeners.size();
    }

    /** What a view shows, one text a line, for assertions and their messages. */
    static String screen(View view) {
        return String.join("\n", texts(view));
    }

    static String screen(Activity activity) {
        return screen(decor(activity));
    }

    static String screen(Dialog dialog) {
        return screen(dialog.getWindow().getDecorView());
    }

    /**
     * The visible text view that shows label: the first whose text is label, else the first that starts
     * with it, else the first that holds it (tests name a control by its text, whole or in part).
     */
    static TextView find(View root, String label) {
        TextView found = find(root, text -> text.trim().equals(label));
        if (found == null) found = find(root, text -> text.trim().startsWith(label));
        return found != null ? found : find(root, text -> text.contains(label));
    }

    /** The first visible text view, in drawing order, whose text passes the test. */
    static TextView find(View view, Predicate<String> shows) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && shows.test(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), shows);
                if (found != null) return found;
            }
        return null;
    }

    /** Whether the grid's card that shows title shows a loaded cover rather than the placeholder. */
    static boolean coverShown(android.widget.GridView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) grid.getChildAt(i);
            if (find(card, title) != null) return ((android.widget.ImageView) card.getChildAt(0))
                    .getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
        }
        return false;
    }

    /** The first view of the type under view, itself included, visible or not. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Clicks the text view that shows label, or its nearest clickable parent where a row takes the
     * click; the caller lets the screen answer for as long as it needs.
     */
    static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull(label + " in\n" + screen(root), view);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
        (target.isClickable() ? target : view).performClick();
    }

    static void click(Activity activity, String label) {
        click(decor(activity), label);
    }

    /** The intent of the activity that from started last: Robolectric records a start, runs none. */
    static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        return intent;
    }

    /** The activity that from started last, built, set up and given the time it takes to load. */
    static Activity follow(Activity from, long settle) throws InterruptedException {
        Activity activity = build(nextStarted(from)).get();
        settle(settle);
        return activity;
    }

    /** The same, where the test names the activity it expects and loads it itself. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the intent names, set up. */
    static ActivityController<? extends Activity> build(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
