/*
 * Runs the app inside Robolectric as a scripted session and saves one screenshot per step. play()
 * launches the package's launch activity, waits for a dialog, types an optional name, then splits
 * the steps property and hands each step to run. run turns a step into key presses, touches,
 * dialog button clicks, menu or preference clicks, orientation changes or waits, aimed at the
 * showing dialog if there is one, else at the top activity. Activities are kept as a stack of
 * controllers: follow pushes a newly started one and stops the old one, and save pops a finishing
 * one and resumes the one beneath. Services the app starts go through one ServiceController,
 * rebuilt only after the service stops itself.
 */
package cn.belrotor.lnx.gmud.simple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (surefire's default patterns skip it): starts the app as Android would, answers
 * the name prompt with -Dname, relays -Dsteps and saves the window after each to target/play/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /** The title of the options-menu entry that opens SettingActivity. */
    static final String SETTINGS = "设置";
    /**
     * Step names for keys: left, right and back send their own key codes, while up, down, enter
     * and exit send the letter keys W, S, E and Q; any other single lowercase letter is sent as
     * its own key code by run.
     */
    static final Map<String, Integer> KEYS = Map.of("left", KeyEvent.KEYCODE_DPAD_LEFT,
            "right", KeyEvent.KEYCODE_DPAD_RIGHT, "up", KeyEvent.KEYCODE_W, "down", KeyEvent.KEYCODE_S,
            "enter", KeyEvent.KEYCODE_E, "exit", KeyEvent.KEYCODE_Q, "back", KeyEvent.KEYCODE_BACK);

    /**
     * The head is the foreground activity; after play's first follow the deque is never empty,
     * which activity() and every lifecycle step rely on.
     */
    private final Deque<ActivityController<Activity>> activities = new ArrayDeque<>();
    /**
     * Null until startServices first builds a controller.
     */
    private ServiceController<Service> service;
    /**
     * Next picture number, so files come out as 00.png, 01.png and so on in step order.
     */
    private int shot;
    /**
     * Grows across every startCommand call, so the first start gets id 1, the next 2.
     */
    private int startId;

    @Test
    public void play() throws Exception {
        File dir = new File("target/play");
        dir.mkdirs();
        // Pictures from an earlier run are deleted so the folder holds only this run's numbering.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // Robolectric's log lines go to the console next to the play: lines.
        ShadowLog.stream = System.out;
        String app = RuntimeEnvironment.getApplication().getPackageName();
        follow(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app));
        // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as any dialog
        // shows.
        for (int i = 0; i < 50 && dialog() == null; i++) {
            settle(100);
        }
        String name = System.getProperty("name");
        // The name is typed only into a showing dialog; without one it appears in the first
        // caption only.
        if (name != null && dialog() != null) {
            run("text:" + name);
            run("ok");
        }
        save(name == null ? "start" : "start, name " + name);
        // a comma before a digit belongs to tap's x,y
        for (String step : System.getProperty("steps", "").split(",(?!\\d)")) {
            // An empty steps property splits into one empty string, which is skipped here;
            // "tap:10,20,enter" splits into "tap:10,20" and "enter".
            if (!step.isBlank()) {
                // right*20 repeats a step; one screenshot follows
                String[] repeat = step.trim().split("\\*");
                // Without a count the step runs once with settle(0), which still runs looper work
                // already due; with a count, such as 20, each repeat gets 150 ms.
                for (int i = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1; i > 0; i--) {
                    run(repeat[0]);
                    settle(repeat.length > 1 ? 150 : 0);
                }
                // The caption keeps the count, so "right*20" is printed as written.
                save(step.trim());
            }
        }
    }

    private void run(String step) throws Exception {
        // A step without ':' gets indexOf -1, so arg is the whole step; "wait:500" gives "500".
        String arg = step.substring(step.indexOf(':') + 1);
        // A showing dialog takes input before the activity beneath it.
        Window.Callback top = dialog() != null ? dialog() : activity();
        if (KEYS.containsKey(step) || step.matches("[a-z]")) {
            // Letter key codes are consecutive, so "n" becomes KEYCODE_A + 13.
            int code = KEYS.containsKey(step) ? KEYS.get(step) : KeyEvent.KEYCODE_A + step.charAt(0) - 'a';
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        }
        // The command is the text before the first ':' or digit: "key3" gives "key", "tap:10,20"
        // gives "tap", "wait:500" gives "wait".
        switch (step.replaceAll("[:\\d].*", "")) {
            case "key":
                // The index is parsed from the fourth character on, so it must follow "key"
                // directly, as "key3" for keyRects[3]; "key:3" fails to parse.
                Rect key = KeyboardState.keyRects[Integer.parseInt(step.substring(3))];
                touch(top, key.centerX(), key.centerY(), 300);
                break;
            case "tap":
                String[] xy = arg.split(",");
                // Coordinates are in the content view; touch adds the content's offset in the
                // window.
                touch(top, Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()), 0);
                break;
            case "text":
                ((EditText) dialog().getCurrentFocus()).append(arg);
                break;
            case "ok":
            case "cancel":
                ((AlertDialog) dialog()).getButton(step.equals("ok")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "settings":
                // The options menu is built afresh each time and the entry titled SETTINGS is
                // chosen as from the panel; requireNonNull stops the run if no such entry exists.
                RoboMenu menu = new RoboMenu(activity());
                activity().onCreateOptionsMenu(menu);
                activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Objects.requireNonNull(menu.findMenuItem(SETTINGS)));
                break;
            case "pref":
                ListView list = activity().findViewById(android.R.id.list);
                for (int i = 0; i < list.getCount(); i++) {
                    // Every row whose Preference title equals arg is clicked; rows that are not
                    // Preferences are skipped, and no match clicks nothing.
                    if (list.getItemAtPosition(i) instanceof Preference p && arg.contentEquals(p.getTitle())) {
                        list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    }
                }
                break;
            case "land":
            case "port":
                // "+land" or "+port" changes only the orientation qualifier and keeps the others.
                RuntimeEnvironment.setQualifiers("+" + step);
                reconfigure();
                break;
            case "home":
                // home leaves the activity stopped but alive; return restarts the same controller,
                // so it belongs after a home step.
                activities.peek().pause().stop();
                break;
            case "return":
                activities.peek().restart().start().resume();
                break;
            case "wait":
                settle(Integer.parseInt(arg));
                break;
            default:
                // An unknown step ends the whole run with this exception.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A finger on x,y of the top window's content for holdMs. */
    private void touch(Window.Callback top, int x, int y, int holdMs) throws InterruptedException {
        // The content view's place in its window turns content coordinates into window
        // coordinates: with content at (0,63), a tap at (10,20) is sent at (10,83).
        int[] at = new int[2];
        (top instanceof Dialog d ? d.getWindow() : activity().getWindow()).findViewById(android.R.id.content).getLocationInWindow(at);
        // Every event shares down time t, and the up event is stamped t + holdMs to match the
        // hold.
        long t = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + at[0], y + at[1], 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + at[0], y + at[1], 0));
        // The hold runs the game thread and looper between down and up, so the press is seen while
        // held.
        settle(holdMs);
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x + at[0], y + at[1], 0));
    }

    /** Gives the game thread real time, then runs the main looper's work due in that time. */
    private static void settle(int ms) throws InterruptedException {
        // Sleeping gives the game thread real time, and idleFor advances the main looper's clock
        // by the same amount and runs what falls due; settle(0) runs only work already due.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Dialog dialog() {
        // getLatestDialog can return a dialog that was already dismissed, so only a showing one
        // counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private Activity activity() {
        return activities.peek().get();
    }

    /** Passes the device's configuration on; an activity that doesn't handle it is made anew. */
    private void reconfigure() {
        // A recreated activity's window is not yet attached, so visible() attaches it before save
        // draws it.
        if (!activities.peek().configurationChange().get().getWindow().getDecorView().isAttachedToWindow()) {
            activities.peek().visible();
        }
    }

    /** Runs the services the app started, as Android would: one instance until it stops itself. */
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        // Drains every start request queued since the last call, in order.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // A new controller is built the first time or after the service stopped itself;
            // otherwise later starts reach the same instance.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                // The class comes from the intent's component, so the intent must name its
                // component.
                service = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Gives the service's work 100 ms before the next request.
            settle(100);
        }
    }

    @SuppressWarnings("unchecked")
    private void follow(Intent intent) throws Exception {
        // Resolves the target through the package manager, so it must be an activity the app
        // declares.
        String name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
        if (!activities.isEmpty()) {
            // The covered activity is stopped but kept, so it can be resumed when the new one
            // finishes.
            activities.peek().pause().stop();
        }
        // setup takes the activity through create, start, resume and visible.
        activities.push(Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup());
    }

    /** Follows a started or finished activity and draws the window, dialog on top. */
    private void save(String step) throws Exception {
        // Lets the last step's effects settle before checking for new or finishing activities.
        settle(400);
        // The started intent is consumed here, so each started activity is followed once.
        Intent started = shadowOf(activity()).getNextStartedActivity();
        if (started != null) {
            follow(started);
            settle(400);
        } else if (activity().isFinishing() && activities.size() > 1) {
            activities.pop().pause().stop().destroy();
            activities.peek().restart().start().resume();
            // The resumed activity may have been stopped across an orientation change, so the
            // current configuration is passed on again.
            reconfigure();
            settle(400);
        }
        // Services are run before drawing, so their notifications are printed with this step.
        startServices();
        View window = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog() != null) {
            View top = dialog().getWindow().getDecorView();
            // 0x99 alpha is 153 of 255, about 60% black over the activity behind the dialog.
            canvas.drawColor(0x99000000);
            // Centres the dialog: a 480 wide window and a 400 wide dialog give an x offset of 40.
            canvas.translate((window.getWidth() - top.getWidth()) / 2f, (window.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // %02d gives two digits up to 99; from 100 on the name simply grows.
        File file = new File("target/play", String.format("%02d.png", shot++));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("play: " + step + " -> " + file);
        // Prints the text of every notification still posted, so one posted in an earlier step is
        // printed again.
        for (Notification n : shadowOf((NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("play: notification " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
