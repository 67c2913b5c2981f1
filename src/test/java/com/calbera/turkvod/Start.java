package com.calbera.turkvod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app against the stand-in, as a phone would: {@code mvn -B test -Dtest=Start
 * -Dsurefire.failIfNoSpecifiedTests=false -Dstart="<Activity> [url]"} (default Giris, the launcher). Every activity
 * the app starts is launched with its intent; when the screen rests it is printed (activity, texts, list rows, an
 * open dialog) and saved as target/start.png. Not a test: Surefire's default patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.ensure();
        String[] args = System.getProperty("start", "").trim().split("\\s+", 2);
        String name = args[0].isEmpty() || args[0].startsWith("$") ? "Giris" : args[0];
        Class<?> cls;
        try {
            cls = Class.forName("com.calbera.turkvod." + name);
        } catch (ClassNotFoundException e) {
            cls = Class.forName("com.calbera.turkvod.parser." + name);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (args.length > 1) {
            intent.putExtra("url", args[1]);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
        String last = "";
        long end = System.currentTimeMillis() + 15000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 3000) {
            Thread.sleep(200);
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            } catch (RuntimeException e) {
                System.out.println("The app stopped: " + e);
                break;
            }
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("Started: " + next.getComponent().getShortClassName() + (next.getExtras() == null ? "" : " " + next.getExtras()));
                controller.pause().stop();
                controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            } else if (next != null) {
                System.out.println("Started outside the app: " + next);
            }
            String now = controller.get() + String.join("\n", screen(controller.get(), false));
            if (!now.equals(last)) {
                last = now;
                quiet = System.currentTimeMillis();
            }
        }
        Activity activity = controller.get();
        System.out.println("==== Screen: " + activity.getClass().getName() + "\n" + String.join("\n", screen(activity, true)));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        picture(activity);
    }

    private static List<String> screen(Activity activity, boolean rows) {
        List<String> out = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), out, true, rows);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.add("Dialog:");
            walk(dialog.getWindow().getDecorView(), out, true, rows);
        }
        return out;
    }

    // Visible texts in order; a list gives one line per row (its item views bound from the adapter).
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void walk(View v, List<String> out, boolean top, boolean rows) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            RecyclerView.Adapter a = ((RecyclerView) v).getAdapter();
            out.add((top ? "  list: " : "") + a.getItemCount() + " rows");
            for (int i = 0; rows && i < a.getItemCount(); i++) {
                RecyclerView.ViewHolder h = a.createViewHolder((RecyclerView) v, a.getItemViewType(i));
                a.bindViewHolder(h, i);
                List<String> row = new ArrayList<>();
                walk(h.itemView, row, false, true);
                out.add(top ? "  " + (i + 1) + ". " + String.join(" | ", row) : "[" + String.join(" | ", row) + "]");
            }
        } else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                out.add((top ? "  item: " : "") + a.getItem(i));
            }
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText(), hint = ((TextView) v).getHint();
            if (t.length() > 0 || hint != null) {
                out.add((top ? "  " : "") + (t.length() > 0 ? t : "(" + hint + ")"));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), out, top, rows);
            }
        }
    }

    // The window at 1080x1920, an open dialog drawn over it, saved as target/start.png.
    private static void picture(Activity activity) throws Exception {
        int w = 1080, h = 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate(w / 20f, (h - d.getMeasuredHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
