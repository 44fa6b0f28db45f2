package com.happy.vision.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the start (not a test: the name does not match Surefire's *Test pattern). Creates
 * the real MyTubeApplication (Robolectric does, from the manifest) and the named activity, runs the
 * steps, and after each prints the screen as a user reads it: the visible texts and controls with their
 * id names, the action-bar items, the toasts and dialogs shown, and the activity or intent started next.
 *
 * Arguments: [Activity] [extra:key=value ...] then steps:
 *   tap:X  longtap:X  (X = a view's id name or its visible text; dialogs and popups first; X@n = the n-th)
 *   type:ID=text      menu:X (action-bar or options item, by id name or title)   drawer   back
 *   scroll:ID (a list to its end)   clip:text (the clipboard)   start:Activity   wait[:ms]   files
 *   submit:ID (the keyboard's action key in a text field: a search field submits its query)
 *   pick:path (answers the pending startActivityForResult, e.g. a file picker, with a file:// uri;
 *   a relative path is on the emulated external storage)
 * Environment: RUN_FILES=dir copies dir's files onto the emulated external storage before the start,
 * RUN_CACHE=dir into the app's cache folder (`files` lists both).
 * PROXY_PORT (in ./run) points the app's servers at the stand-in server.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class AppRun {
    private Activity current;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private int toastsSeen;
    private boolean printed;

    @Test
    public void run() throws Exception {
        String joined = System.getProperty("app.run.args", "");
        List<String> args = new ArrayList<>();
        for (String a : joined.split("\n")) if (!a.isEmpty()) args.add(a);
        Application app = RuntimeEnvironment.getApplication();
        // a device that the user touches is in touch mode: only views focusable in touch mode take the focus
        // (else a focused TabLayout eats the first back key)
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        String files = System.getenv("RUN_FILES");
        if (files != null) {
            copyTree(Paths.get(files), Environment.getExternalStorageDirectory().toPath());
            // the host has no MediaStore and no media decoder: the storage reads as unmounted (My videos
            // then scans its folder) and each file reports the duration RUN_VIDEO_MS (default one minute)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            try (Stream<Path> s = Files.walk(Paths.get(files))) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String onDevice = Environment.getExternalStorageDirectory() + "/" + Paths.get(files).relativize(p);
                    ShadowMediaMetadataRetriever.addMetadata(onDevice, MediaMetadataRetriever.METADATA_KEY_DURATION,
                            System.getenv().getOrDefault("RUN_VIDEO_MS", "60000"));
                }
            }
        }
        if (System.getenv("RUN_CACHE") != null) {
            copyTree(Paths.get(System.getenv("RUN_CACHE")), RuntimeEnvironment.getApplication().getCacheDir().toPath());
        }

        Intent intent;
        if (!args.isEmpty() && Character.isUpperCase(args.get(0).charAt(0))) {
            intent = new Intent().setClassName(app, activityClass(app, args.remove(0)));
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        while (!args.isEmpty() && args.get(0).startsWith("extra:")) {
            String kv = args.remove(0).substring(6);
            int eq = kv.indexOf('=');
            intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        start(intent);
        for (String step : args) {
            System.out.println();
            System.out.println(">>> " + step);
            printed = false;
            try {
                doStep(step);
            } catch (IllegalArgumentException e) {
                System.out.println("!!! " + e.getMessage());
                continue;
            }
            settle(300);
            if (!printed) print();
        }
    }

    private static String activityClass(Context ctx, String name) throws Exception {
        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                android.content.pm.PackageManager.GET_ACTIVITIES);
        for (ActivityInfo a : info.activities) {
            if (a.name.equals(name) || a.name.endsWith("." + name)) return a.name;
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!controllers.isEmpty()) controllers.get(controllers.size() - 1).windowFocusChanged(false).pause().stop();
        // the front window has the focus, as on a device (a text field's suggestion popup needs it)
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        controllers.add(c);
        current = c.get();
        System.out.println("=== started " + cls.getName());
        settle(500);
        print();
        printed = true;
    }

    /** Runs the main looper's work and gives background threads time, up to ms milliseconds. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // a fading scroll bar redraws itself on every frame of the host's clock, without end: no scroll bars
        for (View root : roots()) noScrollBars(root);
        do {
            // the main looper's clock moves only when told: move it with the real time
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawFrame();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        // the host's Activity.getCurrentFocus answers only what was set on it: the view that has the focus
        if (current != null) shadowOf(current).setCurrentFocus(current.getWindow().getDecorView().findFocus());
    }

    private static void noScrollBars(View v) {
        v.setVerticalScrollBarEnabled(false);
        v.setHorizontalScrollBarEnabled(false);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) noScrollBars(((ViewGroup) v).getChildAt(i));
    }

    /** The host draws a frame of every window, as a device does: scrolls and animations move on. */
    private void drawFrame() {
        if (current == null) return;
        for (View root : roots()) {
            // the host's window manager leaves each window "not visible to the app": its views read their
            // window as GONE (a text field then shows no suggestions). A window on the screen is visible.
            Object attached = ReflectionHelpers.getField(root, "mAttachInfo");
            if (attached != null) ReflectionHelpers.setField(attached, "mWindowVisibility", View.VISIBLE);
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                        root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private void doStep(String step) throws Exception {
        String cmd = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (cmd) {
            case "tap":
                click(find(arg), false);
                break;
            case "longtap":
                click(find(arg), true);
                break;
            case "type": {
                int eq = arg.indexOf('=');
                View v = find(arg.substring(0, eq));
                ((TextView) v).setText(arg.substring(eq + 1));
                break;
            }
            case "submit": {
                TextView v = (TextView) find(arg);
                v.onEditorAction(v.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "pick": {
                java.io.File f = new java.io.File(arg).isAbsolute() ? new java.io.File(arg)
                        : new java.io.File(Environment.getExternalStorageDirectory(), arg);
                org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                        shadowOf(current).getNextStartedActivityForResult();
                shadowOf(current).receiveResult(asked.intent, Activity.RESULT_OK,
                        new Intent().setData(android.net.Uri.fromFile(f)));
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "drawer": {
                DrawerLayout d = findDrawer(current.getWindow().getDecorView());
                if (d.isDrawerOpen(Gravity.START)) d.closeDrawer(Gravity.START, false);
                else d.openDrawer(Gravity.START, false);
                break;
            }
            case "back":
                // through the window, as a device delivers keys (AppCompat's window callback first: an
                // expanded search field closes before the activity hears the key)
                current.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                current.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "scroll": {
                View v = find(arg);
                if (v instanceof RecyclerView) {
                    RecyclerView rv = (RecyclerView) v;
                    rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
                    rv.scrollBy(0, 10000);
                } else if (v instanceof AbsListView) {
                    ((AbsListView) v).setSelection(((AbsListView) v).getCount() - 1);
                } else if (v instanceof ScrollView) {
                    ((ScrollView) v).fullScroll(View.FOCUS_DOWN);
                }
                break;
            }
            case "clip": {
                ClipboardManager cm = (ClipboardManager) current.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", arg));
                break;
            }
            case "start":
                start(new Intent().setClassName(current, activityClass(current, arg)));
                return;
            case "wait":
                settle(arg.isEmpty() ? 2000 : Long.parseLong(arg));
                break;
            case "files":
                listFiles();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle(300);
        followStartedActivity();
        returnFromFinished();
    }

    /** A finished activity gives the screen back to the one below it, with its result. */
    private void returnFromFinished() throws Exception {
        while (current.isFinishing() && controllers.size() > 1) {
            ActivityController<? extends Activity> done = controllers.remove(controllers.size() - 1);
            int code = shadowOf(done.get()).getResultCode();
            Intent data = shadowOf(done.get()).getResultIntent();
            done.pause().stop().destroy();
            ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
            current = below.get();
            below.restart().resume().windowFocusChanged(true);
            org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                    shadowOf(current).getNextStartedActivityForResult();
            if (asked != null) shadowOf(current).receiveResult(asked.intent, code, data);
            System.out.println("=== back to " + current.getClass().getName());
            settle(300);
        }
    }

    /** An activity of the app that a step started becomes the current screen; other intents are printed. */
    private void followStartedActivity() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = shadowOf(current).getNextStartedActivity();
        if (next == null) return;
        System.out.println("=== intent started: " + next + (next.getData() != null ? " data=" + next.getDataString() : "")
                + (next.hasExtra(Intent.EXTRA_TEXT) ? " text=\"" + next.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
            start(next);
        }
    }

    private void menu(String what) throws Exception {
        Menu m = shadowOf(current).getOptionsMenu();
        if (what.equals("home")) {
            current.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            return;
        }
        if (m == null) {
            // an AppCompat action bar: its items are views of the window; an item out of sight is selected by id
            View v = find(current.getWindow().getDecorView(), what);
            if (v != null) {
                click(v, false);
            } else {
                current.onOptionsItemSelected(new RoboMenuItem(
                        current.getResources().getIdentifier(what, "id", current.getPackageName())));
            }
            return;
        }
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            items.add(m.getItem(i));
            if (m.getItem(i).hasSubMenu()) {
                for (int j = 0; j < m.getItem(i).getSubMenu().size(); j++) items.add(m.getItem(i).getSubMenu().getItem(j));
            }
        }
        for (MenuItem item : items) {
            if (what.equals(idName(item.getItemId())) || what.equals(String.valueOf(item.getTitle()))) {
                if (item.getActionView() != null && item.getActionView().hasOnClickListeners()) {
                    item.getActionView().performClick();
                } else if (item.getActionView() != null) {
                    item.expandActionView();
                } else {
                    current.onOptionsItemSelected(item);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + what);
    }

    private void click(View v, boolean longClick) {
        View target = v;
        while (target != null && !(longClick ? target.isLongClickable() : target.isClickable())
                && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        // a row with its own click listener takes the tap itself, as on a device
        boolean ownClick = !longClick && target != null && target.hasOnClickListeners();
        if (!ownClick && (v.getParent() instanceof AdapterView || (target != null && target.getParent() instanceof AdapterView))) {
            View row = target != null && target.getParent() instanceof AdapterView ? target : v;
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            if (longClick) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
            } else {
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
            }
            return;
        }
        if (longClick) (target == null ? v : target).performLongClick();
        else (target == null ? v : target).performClick();
    }

    /** The views of every window: dialogs and popups (the newest) first, then the activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View r = WindowManagerGlobal.getInstance().getRootView(names[i]);
            if (r != null && r.isShown()) roots.add(r);
        }
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() != current) roots.remove(c.get().getWindow().getDecorView());
        }
        if (!roots.contains(current.getWindow().getDecorView())) roots.add(current.getWindow().getDecorView());
        return roots;
    }

    private View find(String what) {
        // a view in sight first: a pager's pages off the screen count as shown (each page has its content_rv)
        List<View> named = new ArrayList<>();
        for (View root : roots()) findAll(root, what, named);
        for (View v : named) if (v.getGlobalVisibleRect(new Rect())) return v;
        for (View root : roots()) {
            View v = find(root, what);
            if (v != null) return v;
        }
        // X@n: the n-th view named X (e.g. a row's check box in a list)
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)@(\\d+)").matcher(what);
        List<View> all = new ArrayList<>();
        if (nth.matches()) for (View root : roots()) findAll(root, nth.group(1), all);
        if (nth.matches() && all.size() >= Integer.parseInt(nth.group(2))) return all.get(Integer.parseInt(nth.group(2)) - 1);
        throw new IllegalArgumentException("no view " + what + " on the screen");
    }

    private View find(View v, String what) {
        if (!v.isShown()) return null;
        if (what.equals(idName(v.getId()))) return v;
        if (v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static DrawerLayout findDrawer(View v) {
        if (v instanceof DrawerLayout) return (DrawerLayout) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DrawerLayout d = findDrawer(((ViewGroup) v).getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    private void findAll(View v, String what, List<View> out) {
        if (!v.isShown()) return;
        if (what.equals(idName(v.getId())) || v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()))) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) findAll(((ViewGroup) v).getChildAt(i), what, out);
    }

    private String idName(int id) {
        if (id == View.NO_ID || (id >>> 24) == 0) return null; // ids made in code (menu.add) name no resource
        try {
            return current.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private void print() {
        System.out.println("--- screen: " + current.getClass().getSimpleName() + " \"" + current.getTitle() + "\""
                + (current.isFinishing() ? " (finished)" : ""));
        Menu m = shadowOf(current).getOptionsMenu();
        for (int i = 0; m != null && i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (!item.isVisible()) continue;
            String name = idName(item.getItemId());
            StringBuilder sb = new StringBuilder("  [action bar] " + (name != null ? name : "#" + item.getItemId())
                    + " \"" + item.getTitle() + "\"");
            if (item.getActionView() != null) {
                List<String> texts = new ArrayList<>();
                collectTexts(item.getActionView(), texts);
                if (!texts.isEmpty()) sb.append(" shows ").append(texts);
            }
            System.out.println(sb);
        }
        List<View> roots = roots();
        for (View root : roots) {
            if (root != current.getWindow().getDecorView()) System.out.println("  [window]");
            dump(root, 1);
        }
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) {
            toastsSeen = count;
            System.out.println("  [toast] \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    private static void collectTexts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void dump(View v, int depth) {
        // Robolectric's WebView has no size: it counts as visible where its parent is
        if (v instanceof WebView) {
            View parent = (View) v.getParent();
            int left = v.getLeft() - parent.getScrollX();
            if (!v.isShown() || !parent.getGlobalVisibleRect(new Rect()) || left < 0 || left >= parent.getWidth()) return;
        } else if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = idName(v.getId());
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t.length() > 0 || hint != null || v instanceof EditText || v.isClickable()) {
                sb.append(v.getClass().getSimpleName()).append(" \"").append(t).append('"');
                if (hint != null) sb.append(" hint=\"").append(hint).append('"');
            }
        } else if (v instanceof WebView) {
            sb.append("WebView url=").append(shadowOf((WebView) v).getLastLoadedUrl());
        } else if ((v.isClickable() || v instanceof ImageView || v instanceof Checkable) && id != null) {
            sb.append(v.getClass().getSimpleName());
        } else if ((v instanceof AdapterView || v instanceof RecyclerView) && id != null) {
            sb.append(v.getClass().getSimpleName()).append(" (list)");
        }
        if (sb.length() > 0) {
            if (id != null) sb.append(" #").append(id);
            if (v instanceof Checkable && ((Checkable) v).isChecked()) sb.append(" [checked]");
            if (!v.isEnabled()) sb.append(" [disabled]");
            // an image switch shows its state by its background drawable
            if (v instanceof ImageView && v.getBackground() instanceof android.graphics.drawable.BitmapDrawable && idName(shadowOf(v.getBackground()).getCreatedFromResId()) != null) {
                sb.append(" bg=").append(idName(shadowOf(v.getBackground()).getCreatedFromResId()));
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) line.append("  ");
            System.out.println(line.append(sb));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    private static void listFiles() throws IOException {
        Path base = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> s = Files.walk(base)) {
            s.filter(Files::isRegularFile).forEach(p -> {
                try {
                    System.out.println("  [file] " + base.relativize(p) + " " + Files.size(p) + " bytes");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        Path cache = RuntimeEnvironment.getApplication().getCacheDir().toPath();
        try (Stream<Path> s = Files.walk(cache)) {
            s.filter(Files::isRegularFile).forEach(p -> System.out.println("  [cache] " + cache.relativize(p)));
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dst);
                else Files.copy(p, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
