/*
 * Drives the app under Robolectric the way a person and a phone would. start() resets static
 * state, launches MainActivity and registers fake handler apps. command() turns a text command
 * into a tap, key, swipe or network change, and settle() advances the main looper until the app's
 * Volley requests finish. screen() renders the visible views, sounds, toasts, handed-on intents
 * and any dialog as indented text, which both the launcher and the tests match against. Intents
 * and toasts each print once.
 */
package be.evdevio.museedesartsanciens;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.folder.FolderFragment;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.network.NetworkManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app as a phone would, under Robolectric, against the backend's stand-in (stubs/): the
 * launcher of the README (main) and the tests' driver. It does the phone's part only: storage,
 * network, other apps, time passing, and a person's taps, keys and swipes.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /**
     * Replaced by settle() every time the app restarts itself, so callers must read it afresh.
     */
    public MainActivity activity;
    /**
     * Intents for other apps, gathered by settle() and emptied by screen().
     */
    public final List<Intent> handedOn = new ArrayList<>();
    /**
     * Every MediaPlayer the app creates, in creation order; released ones stay listed, but
     * screen() skips them.
     */
    public final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    /**
     * The network that was active at start, put back by online(true).
     */
    private NetworkInfo network;
    /**
     * Requests queued but not yet finished on the watched queue; settle() keeps going until this
     * reaches zero.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private RequestQueue queue;
    /**
     * How many of the shown toasts screen() has already printed.
     */
    private int toastsShown;
    /**
     * True while another app is in front; home() sets it and back() clears it.
     */
    private boolean away;

    public static void main(String[] args) {
        // Runs this class's one test, run(), which reads commands from standard input.
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when the run succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The launcher: reads commands from standard input and prints the screen after each. */
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.start();
        System.out.println(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // menu prints the options menu without changing anything, so no screen follows it.
            if (line.equals("menu")) {
                System.out.println(phone.menu());
                continue;
            }
            // Unknown commands, and taps on text that isn't there, are reported, and the screen is
            // printed anyway.
            if (!phone.command(line)) System.out.println("(nothing to do: " + line + ")");
            System.out.println(phone.screen());
        }
    }

    /** Starts the backend's stand-in once, on a free port, and points the app at it. */
    public static synchronized void startBackend() throws Exception {
        // The property marks the server as started for the whole JVM; synchronized stops two
        // callers from starting two servers.
        if (System.getProperty("backend.url") != null) return;
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again so the server can
        // take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs stubs/ContentServer.java in source-file mode with the current Java, merging its
        // error output into its standard output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServer.java", "" + port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the server prints its first line, which is taken as the sign that it is
        // listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("backend.url", "http://127.0.0.1:" + port);
    }

    /** Sets up what a phone has, then launches the app and lets its splash pass. */
    public void start() throws Exception {
        startBackend();
        // Static state survives between tests in one JVM, so it is reset here before each launch.
        MainActivity.initialized = false;
        MainActivity.lockScreen = false;
        FolderFragment.lastSelectedIndex = -1;
        // Clears NetworkManager's private static queue by reflection; watchQueue() attaches to any
        // queue that later appears there.
        queueField().set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        network = connectivity().getActiveNetworkInfo();
        ComponentName apps = new ComponentName("other.apps", "other.apps.Handler");
        // One fake activity answers VIEW, DIAL and SEND intents so the app finds a handler;
        // settle() records such intents instead of opening anything.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(apps);
        for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_SEND}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The first filter matches data URIs with these schemes and no type.
            for (String scheme : new String[] {"http", "https", "tel"}) filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(apps, filter);
            filter = new IntentFilter(action, "*/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String scheme : new String[] {"http", "https"}) filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(apps, filter);
            // The third matches a type with no data URI, as a SEND with text/plain has.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(apps, new IntentFilter(action, "*/*") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        }
        // Every media source counts as 60 s long and prepares at once, unless a test registers its
        // own info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch(new Intent(app, MainActivity.class));
        // Two seconds of main-looper time let the splash pass.
        settle(2000);
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static Field queueField() throws Exception {
        Field field = NetworkManager.class.getDeclaredField("queue");
        field.setAccessible(true);
        return field;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Lets at least the given time pass, then runs the main looper until the app's network requests
     * are answered; starts the app again where it restarts itself, records intents to other apps.
     */
    public void settle(long millis) throws Exception {
        // A 20 s real-time limit, separate from the looper's own clock, stops the wait when the
        // backend never answers.
        long deadline = System.currentTimeMillis() + 20000;
        // The loop always makes at least one pass, and each pass advances the main looper 100 ms.
        // settle(500) with nothing pending makes five passes, for passed 0 to 400; pending
        // requests keep it going after that.
        for (long passed = 0; passed == 0 || passed < millis || pending.get() > 0; passed += 100) {
            watchQueue();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Once the requested time has passed, each pass also waits 10 ms of real time so
            // Volley's network threads can answer.
            if (passed >= millis) Thread.sleep(10);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // The app starting MainActivity is a restart: the old activity is destroyed, the
                // new one is launched, and two and a half more seconds are allowed for its splash.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    controller.pause().stop().destroy();
                    launch(next);
                    millis = passed + 2500;
                } else {
                    handedOn.add(next);
                    // Any other intent goes to another app, which pauses and stops this one.
                    home();
                }
            }
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the backend did not answer");
        }
    }

    private void watchQueue() throws Exception {
        // The queue may appear or change after start(), so it is checked on every pass, and a
        // listener is added once for each new instance.
        RequestQueue current = (RequestQueue) queueField().get(null);
        if (current != null && current != queue) {
            queue = current;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
            });
        }
    }

    public boolean command(String line) throws Exception {
        boolean done;
        // The text after "tap " is trimmed. Unknown commands return false at once, without
        // settling.
        if (line.startsWith("tap ")) done = tap(line.substring(4).trim());
        else if (line.equals("up")) done = up();
        else if (line.equals("back")) done = back();
        else if (line.equals("home")) done = home();
        else if (line.equals("swipe")) done = swipe();
        else if (line.equals("offline") || line.equals("online")) done = online(line.equals("online"));
        else return false;
        // Each known command is followed by half a second of settling, so its effects show on the
        // next screen.
        settle(500);
        return done;
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; a dismissed latest dialog gives null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps the dialog button or choice, the visible view or list row, or the menu item showing text. */
    public boolean tap(String text) throws Exception {
        AlertDialog dialog = dialog();
        // While a dialog shows, only its buttons and choices can be tapped, and text behind it
        // gives false.
        if (dialog != null) {
            // Buttons are checked before list items, positive first, and the whole text must match
            // exactly.
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) return button.performClick();
            }
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (text.contentEquals(items[i])) {
                    dialog.getListView().performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        }
        // Walks the visible views depth-first and takes the first TextView whose text matches
        // exactly.
        for (View view : visible(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!(view instanceof TextView) || !text.contentEquals(((TextView) view).getText())) continue;
            // Going up from the matched view, a row inside an AdapterView gets an item click;
            // otherwise the nearest clickable view or switch gets a click. If there is neither,
            // the search moves on to the next match.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable() || v instanceof CompoundButton) {
                    v.performClick();
                    return true;
                }
            }
        }
        // Last comes a menu item with that title; a disabled item isn't selected.
        MenuItem item = menuItem(text);
        if (item == null || !item.isEnabled()) return false;
        activity.onOptionsItemSelected(item);
        return true;
    }

    private Menu options() throws Exception {
        // MainActivity's private menu field is null until its options menu exists, which leaves
        // menu() empty and makes menuItem() return null.
        Field field = MainActivity.class.getDeclaredField("menu");
        field.setAccessible(true);
        return (Menu) field.get(activity);
    }

    private MenuItem menuItem(String title) throws Exception {
        Menu menu = options();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    public String menu() throws Exception {
        Menu menu = options();
        StringBuilder out = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            out.append("  [menu] ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isEnabled() ? " (on)\n" : " (off)\n");
        }
        return out.toString();
    }

    public boolean up() {
        ActionBar bar = activity.getSupportActionBar();
        // Without the up arrow showing, there is nothing to press.
        if ((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) return false;
        // Selects android.R.id.home, the item the up arrow sends.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        return true;
    }

    /** Another app comes to the front: the app stops until back returns to it. */
    public boolean home() {
        // A second home while away changes nothing.
        if (!away) controller.pause().stop();
        away = true;
        return true;
    }

    public boolean back() {
        if (away) {
            away = false;
            // Returning from another app runs restart and then resume, not a new create.
            controller.restart().resume();
            return true;
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            // Cancelling, rather than pressing the negative button, makes the dialog's cancel
            // listener run.
            dialog.cancel();
            return true;
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Sends key down and then key up; the result of the up event is returned.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger moving right across the view that follows touches on the screen. */
    public boolean swipe() {
        for (View view : visible(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Only the first visible view with a touch listener gets the swipe.
            if (shadowOf(view).getOnTouchListener() == null) continue;
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 100, 0));
            // Down at x 20, then up at x 300 200 ms later on the same y: a 280-pixel move to the
            // right.
            return view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 300, 100, 0));
        }
        return false;
    }

    public boolean online(boolean on) {
        // A null active network reads as offline to the app.
        shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
        return true;
    }

    private static List<View> visible(View view, List<View> out) {
        // A hidden view prunes its whole subtree; the rest are listed parent first, in child
        // order.
        if (!view.isShown()) return out;
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visible(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The screen as a person sees it, top to bottom. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + "\n");
        for (View view : visible(activity.findViewById(R.id.fragment_container), new ArrayList<>())) {
            // List rows with a plain colour background print that colour's name first.
            if (view.getBackground() instanceof ColorDrawable && view.getParent() instanceof AdapterView) out.append("  [").append(colour(((ColorDrawable) view.getBackground()).getColor())).append("]\n");
            // CompoundButton is tested before Button, and Button before TextView, because each is
            // a subclass of the next. A WebView prints its last loaded HTML with tags as spaces.
            // An ImageView prints only when it holds a drawable that isn't an empty bitmap;
            // network images are labelled as such, and the question icon adds its colour.
            if (view instanceof CompoundButton) out.append("  [").append(((CompoundButton) view).isChecked() ? "on" : "off").append("] ").append(((Button) view).getText()).append('\n');
            else if (view instanceof Button) out.append("  [button] ").append(((Button) view).getText()).append('\n');
            else if (view instanceof TextView) out.append("  ").append(((TextView) view).getText()).append('\n');
            else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null)
                out.append("  [text] ").append(shadowOf((WebView) view).getLastLoadData().data.replaceAll("<[^>]*>", " ").trim()).append('\n');
            else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                    && !(((ImageView) view).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() == null))
                out.append(view instanceof NetworkImageView ? "  [image from the network" : "  [image").append(view.getId() == R.id.questionIcon ? " question " + colour((ImageView) view) : "").append("]\n");
        }
        // Sounds are named by matching each player's data source against the saved files and the
        // current artwork's audio URL.
        List<String> sources = DbUtils.getSavedFilesLocalPaths();
        if (MainActivity.currentStructureItem instanceof Art) sources.add(((Art) MainActivity.currentStructureItem).audioUrl);
        for (MediaPlayer player : players) {
            // Released players, in the END state, are left out.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.END) continue;
            for (String source : sources) {
                if (DataSource.toDataSource(source).equals(shadowOf(player).getDataSource())) out.append("  [sound ").append(source);
            }
            out.append(player.isPlaying() ? ": playing]\n" : ": paused]\n");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Prints one line for each toast shown since the previous call.
        for (; toastsShown < toasts.size(); toastsShown++) out.append("  [toast] ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append('\n');
        for (Intent intent : handedOn) {
            // An intent wrapped in EXTRA_INTENT, as a chooser is, prints the wrapped one.
            if (intent.hasExtra(Intent.EXTRA_INTENT)) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Prints the action, the data and then the type, with the first mail address appended
            // straight after the type.
            out.append("  [to another app] ").append(intent.getAction()).append(' ').append(intent.getData() != null ? intent.getData() : "")
                    .append(' ').append(intent.getType() != null ? intent.getType() : "").append(intent.hasExtra(Intent.EXTRA_EMAIL) ? intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] : "").append('\n');
        }
        if (away) out.append("  (another app is in front: back returns)\n");
        // Handed-on intents print once; the next screen starts without them.
        handedOn.clear();
        AlertDialog dialog = dialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append("  [dialog] ").append(shadow.getTitle()).append('\n');
            // The message is trimmed, and each of its lines is indented under the title.
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0) out.append("    ").append(shadow.getMessage().toString().trim().replace("\n", "\n    ")).append('\n');
            for (int i = 0; dialog.getListView() != null && i < shadow.getItems().length; i++) {
                // (x) marks the list's checked position.
                out.append(i == dialog.getListView().getCheckedItemPosition() ? "    (x) " : "    ( ) ").append(shadow.getItems()[i]).append('\n');
            }
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) out.append("    [button] ").append(dialog.getButton(which).getText()).append('\n');
            }
        }
        return out.toString();
    }

    private String colour(ImageView icon) {
        if (icon.getColorFilter() == null) return "uncoloured";
        // The filter is read as a PorterDuffColorFilter; a parent with alpha below 1 adds
        // "dimmed".
        return colour(((PorterDuffColorFilter) icon.getColorFilter()).getColor()) + (((View) icon.getParent()).getAlpha() < 1 ? " dimmed" : "");
    }

    private String colour(int colour) {
        // The first app colour resource with the same value gives the resource name; if none
        // matches, the hex value is printed.
        for (int id : new int[] {R.color.green, R.color.red, R.color.question_blue, R.color.colorPrimary, R.color.lignt_blue, R.color.light_green, R.color.light_red}) {
            if (ContextCompat.getColor(activity, id) == colour) return activity.getResources().getResourceEntryName(id);
        }
        return "#" + Integer.toHexString(colour);
    }
}
