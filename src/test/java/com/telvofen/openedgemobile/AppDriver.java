/*
 * Drives the app's activities under Robolectric as the Android system would, keeping its own back
 * stack of Entry records. A test calls launch() or start() to put the root activity on the stack,
 * then run(). run() idles the main looper and calls step() until three passes in a row change
 * nothing and no app thread is busy. step() takes the activities the top screen started: it builds
 * and resumes in-app ones above it and records or cancels external ones. It then removes finished
 * entries, handing each result to the entry below or, for the root, to the public result fields.
 */
package com.telvofen.openedgemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the Android system's part for the app under Robolectric: starts the activities the app asks for,
 * hands each result back to its caller, and prints what each screen, dialog and toast shows.
 */
public class AppDriver {

    /** The package that plays the calling app. */
    public static final String CALLER = "com.example.caller";
    /**
     * Only intents whose component is in this package are run as activities; a thread with frames
     * from this package also counts as busy.
     */
    static final String PACKAGE = "com.telvofen.openedgemobile";

    /**
     * One activity on the driver's stack, with the intent and request code it was started with; a
     * request code below zero means no result is owed to the entry beneath it, and the intent is
     * handed back when the result is delivered.
     */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        /** Stopped under a screen that covers it (one that does not float or show through). */
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Bottom to top; the last element is the resumed activity that top() returns.
     */
    private final List<Entry> stack = new ArrayList<>();
    private final PrintStream out;
    /** Intents for other apps (e-mail, browser, settings), in the order the app sent them. */
    public final List<Intent> externalIntents = new ArrayList<>();
    /**
     * Set, together with resultCode and resultData, only when the root entry finishes; until then
     * they keep their defaults of false, 0 and null.
     */
    public boolean finished;
    public int resultCode;
    public Intent resultData;

    /**
     * The entry created by start() or launch(); its finish ends the call instead of resuming
     * anything below it.
     */
    private Entry root;
    /**
     * The last dialog printed, so a dialog that stays showing is printed once and not on every
     * pass of run().
     */
    private Dialog shownDialog;
    /**
     * How many toasts had been shown at the last print; a higher count from ShadowToast means a
     * new toast.
     */
    private int toastCount;

    public AppDriver(PrintStream out) {
        this.out = out;
    }

    /** Starts the launcher activity of the manifest. */
    public Activity launch() {
        Intent main = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(PACKAGE);
        // Not started for a result, so the root gets request code -1.
        return start(main, false);
    }

    /** Starts an activity of the app as a calling app does: for a result when forResult is set. */
    public Activity start(Intent intent, boolean forResult) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        // The calling package and activity are set before setup() so the activity already sees its
        // caller in onCreate.
        if (forResult) {
            ShadowActivity shadow = shadowOf(controller.get());
            shadow.setCallingPackage(CALLER);
            shadow.setCallingActivity(new ComponentName(CALLER, CALLER + ".CallerActivity"));
        }
        root = new Entry(controller, intent, forResult ? 0 : -1);
        stack.add(root);
        // setup() takes the activity through create, start, postCreate, resume and visible; step()
        // then picks up anything it started on the way.
        controller.setup();
        printScreen(controller.get());
        step();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class is loaded by the component's class name, so the intent must name an
            // explicit component; a class that cannot be found becomes an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        // An empty stack gives null, which fails this check and is described as nothing.
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + describe(top));
        }
        return (T) top;
    }

    public Dialog dialog() {
        // Only the latest dialog Robolectric saw is checked; once it is dismissed this returns
        // null even if an earlier dialog still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs until the app is quiet: no work on its threads, nothing new to start or finish. */
    public void run() {
        // A 30-second cap ends the loop even if some thread never goes idle; running out raises no
        // error, the loop just returns.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Quiet means three passes in a row with no change and nothing busy, about 75 ms at the 25
        // ms sleep below; any change or busy pass resets the count to zero.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = step();
            printDialogAndToasts();
            if (changed || busy()) {
                quiet = 0;
            } else {
                quiet++;
            }
            // After a change the next pass starts at once; otherwise it waits 25 ms to give
            // background threads time.
            sleep(changed ? 0 : 25);
        }
    }

    /** As Android decides: a floating (dialog-themed) or translucent activity leaves the one below visible, only paused. */
    private static boolean coversParent(Activity child) {
        android.content.res.TypedArray theme = child.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        try {
            // E.g. a plain-themed screen reads false and false, so it covers its parent and the
            // parent is stopped; a dialog theme reads windowIsFloating as true, so the parent is
            // only paused.
            return !theme.getBoolean(0, false) && !theme.getBoolean(1, false);
        } finally {
            theme.recycle();
        }
    }

    private boolean step() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Each started intent is taken from the current top, so an activity pushed in this loop is
        // asked next for what it started itself.
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = started.intent;
            // An intent with no component, or one for another package, is not run: permission
            // requests are answered, and the rest are logged and, when a result was asked for,
            // cancelled at once.
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(PACKAGE)) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    answerPermissions(intent);
                    continue;
                }
                externalIntents.add(intent);
                out.println("[system] another app would handle: " + describe(intent));
                // A request code of zero or more means the intent was started for a result.
                if (started.requestCode >= 0) {
                    shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                }
                continue;
            }
            Entry parent = stack.get(stack.size() - 1);
            ActivityController<? extends Activity> child = Robolectric.buildActivity(activityClass(intent), intent);
            stack.add(new Entry(child, intent, started.requestCode));
            if (started.requestCode >= 0) {
                // Started for a result from inside the app: Android names the app as the caller.
                shadowOf(child.get()).setCallingPackage(PACKAGE);
                shadowOf(child.get()).setCallingActivity(parent.controller.get().getComponentName());
            }
            // The child is resumed and visible before the parent is paused; a parent that is
            // already finishing is left alone here and taken down by the removal loop below.
            child.create().start().postCreate(null).resume().visible();
            if (!parent.controller.get().isFinishing()) {
                parent.controller.pause();
                // A stopped parent is marked so it gets restart() before resume() when it comes
                // back to the top.
                if (coversParent(child.get())) {
                    parent.controller.stop();
                    parent.stopped = true;
                }
            }
            printScreen(child.get());
        }
        // Scanned top down, so removing index i never shifts the entries still to be visited, and
        // a parent that finishes with its child is reached right after it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            changed = true;
            stack.remove(i);
            ShadowActivity shadow = shadowOf(activity);
            // Read after the finish: ActivityResultShadow keeps the result that was set before
            // finish() began.
            int code = shadow.getResultCode();
            Intent data = shadow.getResultIntent();
            out.println("[system] " + activity.getClass().getSimpleName() + " finished with result "
                    + code + extras(data));
            // Compared after the removal: with three entries and i = 2 the size is now 2, so the
            // removed entry was the top.
            boolean wasTop = i == stack.size();
            // An activity the app finished but that is not yet destroyed is taken down here, and
            // it is paused first only if it was the resumed top.
            if (!activity.isDestroyed()) {
                if (wasTop) {
                    entry.controller.pause();
                }
                entry.controller.stop().destroy();
            }
            if (entry == root) {
                // What the calling app gets: the result of the activity it started.
                finished = true;
                resultCode = code;
                resultData = data;
            } else if (wasTop && !stack.isEmpty()) {
                Entry parent = stack.get(stack.size() - 1);
                // A parent that is finishing too gets neither the result nor a resume; the next
                // iteration removes it.
                if (parent.controller.get().isFinishing()) {
                    continue;
                }
                if (parent.stopped) {
                    parent.controller.restart();
                    parent.stopped = false;
                }
                // Only a child started for a result reports back, and receiveResult is given the
                // same intent the parent started it with.
                if (entry.requestCode >= 0) {
                    shadowOf(parent.controller.get()).receiveResult(entry.intent, code, data);
                }
                // resume() comes after receiveResult, so the parent sees the result before
                // onResume, as on Android.
                parent.controller.resume();
                printScreen(parent.controller.get());
            } else if (!wasTop && i > 0 && entry.requestCode >= 0
                    && !stack.get(i - 1).controller.get().isFinishing()) {
                // Finished under a screen it started: its caller still gets the result.
                shadowOf(stack.get(i - 1).controller.get()).receiveResult(entry.intent, code, data);
            }
        }
        return changed;
    }

    /** Answers a runtime permission request as the system does: by what the user allowed. */
    private void answerPermissions(Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Each permission is answered with checkSelfPermission on the top activity, so only the
        // permissions granted beforehand (for example by AppHost.grantManifestPermissions) come
        // back granted; the answer is always RESULT_OK.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = top().checkSelfPermission(names[i]);
        }
        out.println("[system] permissions asked: " + String.join(", ", names));
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** True while an AsyncTask runs or another thread executes the app's (or a stand-in's) code. */
    private static boolean busy() {
        // The cast relies on AsyncTask.THREAD_POOL_EXECUTOR being a ThreadPoolExecutor; a running
        // task or a queued one both count as busy.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread always holds this driver's own frames, which are in PACKAGE, so
            // it must be skipped or the app would always look busy.
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                // A thread counts as busy while any frame of its stack belongs to the app's
                // package or to one of these other prefixes, even if that thread is only waiting.
                if (name.startsWith(PACKAGE) || name.startsWith("com.bbpos.")
                        || name.startsWith("unimag.") || name.startsWith("com.magreader.")
                        || name.startsWith("com.syvivia.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void printDialogAndToasts() {
        Dialog dialog = dialog();
        // A dialog is printed once per instance, when it is first seen showing.
        if (dialog != null && dialog != shownDialog) {
            shownDialog = dialog;
            out.println("[dialog]");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        int count = ShadowToast.shownToastCount();
        // When several toasts appear in one pass, only the text of the latest one is printed.
        if (count > toastCount) {
            toastCount = count;
            out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printScreen(Activity activity) {
        // A screen that is already finishing when it would be shown is not printed.
        if (activity.isFinishing()) {
            return;
        }
        out.println("[screen] " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        printViews(activity.getWindow().getDecorView(), "  ");
    }

    private void printViews(View view, String indent) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The order matters: CompoundButton is a Button subclass and is tested first, so a
            // checkbox prints as [x] or [ ] and not as a button.
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x]" : "[ ]")
                    : view instanceof android.widget.Button ? "button" : "text";
            // The hint shows only while the text is empty; e.g. an empty field with the hint User
            // prints as "field:  (User)".
            String hint = text.getHint() != null && text.length() == 0 ? " (" + text.getHint() + ")" : "";
            // Empty text views are skipped, but an EditText is always listed so every input field
            // shows up.
            if (text.length() > 0 || hint.length() > 0 || view instanceof EditText) {
                out.println(indent + kind + ": " + text.getText() + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    public static String extras(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return "";
        }
        Bundle extras = intent.getExtras();
        StringBuilder text = new StringBuilder();
        // Keys are sorted so the extras print in a fixed order, each on its own indented line.
        for (String key : new TreeSet<>(extras.keySet())) {
            text.append("\n    ").append(key).append(" = ").append(extras.get(key));
        }
        return text.toString();
    }

    private static String describe(Object thing) {
        if (thing instanceof Intent) {
            Intent intent = (Intent) thing;
            // An intent is shown as its action, then its type and data when present, then its
            // extras; any other object is shown by its simple class name.
            return intent.getAction() + " " + (intent.getType() != null ? intent.getType() + " " : "")
                    + (intent.getData() != null ? intent.getData() : "") + extras(intent);
        }
        return thing == null ? "nothing" : thing.getClass().getSimpleName();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see the interruption; the wait
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
