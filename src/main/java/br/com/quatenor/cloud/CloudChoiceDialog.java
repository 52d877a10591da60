/*
 * Fetches an optional image over HTTPS and shows a modal dialog that makes the user choose between
 * two actions described by a StationCloud.Check. download blocks on network I/O, so it belongs off
 * the main thread, while show builds views and must run on the UI thread. show splits the check's
 * body into two option subtitles and a paragraph. It lays out a hero image with an optional badge,
 * either stacked above the text or beside it. Each option card dismisses the dialog and then runs
 * its own callback. The remaining helpers create rounded backgrounds, styled labels and
 * dp-to-pixel sizes.
 */
package br.com.quatenor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class CloudChoiceDialog {
    private static final int CARD = 0xff1c1c20;
    private static final int OPTION = 0xff26262c;
    private static final int PURPLE = 0xff8d39e1;
    private static final int MUTED = 0xff9a9aa3;

    private CloudChoiceDialog() {}

    /**
     * Returns null for a non-https URL, a non-200 status, a body over 4 MiB or any exception.
     * Connecting and reading each time out after 3 seconds.
     */
    static Bitmap download(String url) {
        if (url == null || !url.startsWith("https://")) return null;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(3000);
            http.setReadTimeout(3000);
            if (http.getResponseCode() != 200) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                    // Checked after every chunk, so the download stops as soon as it passes
                    // 4194304 bytes.
                    if (bytes.size() > 4 * 1024 * 1024) return null;
                }
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass only fills outWidth and outHeight, without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            bounds.inSampleSize = 1;
            while (bounds.outWidth / bounds.inSampleSize > 1200) bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
    }

    /**
     * If the part before the first blank line has at least two lines, those lines become the cloud
     * and local subtitles and the body becomes the text after the blank line. For example
     * "A\nB\n\nPick one" gives subtitles "A" and "B" and body "Pick one". Without a blank line the
     * subtitles are still taken, but the body stays whole.
     */
    static void show(Activity activity, StationCloud.Check check, Bitmap image,
                     Bitmap badge, Runnable cloud, Runnable local) {
        String body = check.body == null ? "" : check.body;
        String[] split = body.split("\n\n", 2);
        String[] lines = split[0].split("\n");
        String cloudLine = lines.length >= 2 ? lines[0] : null;
        String localLine = lines.length >= 2 ? lines[1] : null;
        if (cloudLine != null && split.length == 2) body = split[1];

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do nothing, so the user leaves only through one of the
        // two option cards.
        dialog.setCancelable(false);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Side-by-side only in landscape with under 560 dp of height and an image present. For
        // example, 2400x1080 pixels at density 2.75 is about 393 dp high, which gives the wide
        // layout.
        boolean wide = metrics.widthPixels > metrics.heightPixels
                && metrics.heightPixels / metrics.density < 560 && image != null;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackground(round(CARD, dp(activity, 14), 0, 0));
        // Clips the hero image to the card's 14 dp rounded corners.
        root.setClipToOutline(true);
        if (image != null) root.addView(hero(activity, image, badge, wide));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        int p = dp(activity, 22);
        // The stacked layout uses only 6 dp of top padding because the hero fades into the text
        // directly above it.
        text.setPadding(p, image != null && !wide ? dp(activity, 6) : p, p,
                dp(activity, 18));
        if (wide) text.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(activity, check.title, 20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        text.addView(title);
        TextView paragraph = text(activity, body, 14, MUTED, false);
        paragraph.setGravity(Gravity.CENTER_HORIZONTAL);
        paragraph.setPadding(0, dp(activity, 6), 0, dp(activity, 16));
        text.addView(paragraph);
        text.addView(option(activity, check.useCloud, cloudLine, true, view -> {
            dialog.dismiss();
            cloud.run();
        }));
        text.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(activity, 10)));
        text.addView(option(activity, check.useLocal, localLine, false, view -> {
            dialog.dismiss();
            local.run();
        }));
        // In the wide layout the text has weight 1 against the hero's 0.9, so it gets about 53% of
        // the width.
        root.addView(text, wide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.75f);
            // The width is capped at 760 dp when wide or 460 dp when stacked, and never exceeds
            // 90% of the screen width.
            window.setLayout(Math.min(dp(activity, wide ? 760 : 460),
                    (int) (metrics.widthPixels * 0.9f)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Stacked, the hero is 150 dp tall; wide, it fills the card's height. The gradient ends in
     * CARD so the picture blends into the card background.
     */
    private static View hero(Activity activity, Bitmap image, Bitmap badge, boolean wide) {
        FrameLayout frame = new FrameLayout(activity);
        int height = dp(activity, 150);
        frame.setLayoutParams(wide
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.9f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        ImageView picture = new ImageView(activity);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picture.setImageBitmap(image);
        frame.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                wide ? ViewGroup.LayoutParams.MATCH_PARENT : height));
        View fade = new View(activity);
        fade.setBackground(new GradientDrawable(wide
                ? GradientDrawable.Orientation.LEFT_RIGHT
                : GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x22000000, 0x661c1c20, CARD}));
        frame.addView(fade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                wide ? ViewGroup.LayoutParams.MATCH_PARENT : height));
        if (badge != null) {
            ImageView emblem = new ImageView(activity);
            emblem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            emblem.setAdjustViewBounds(true);
            emblem.setImageBitmap(badge);
            emblem.setMaxHeight(dp(activity, 72));
            // The badge width uses 240 times density truncated rather than dp's rounding. The
            // badge is centered when wide and bottom-centered when stacked.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (240 * activity.getResources().getDisplayMetrics().density),
                    dp(activity, 72), wide ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = dp(activity, 6);
            frame.addView(emblem, params);
        }
        return frame;
    }

    /**
     * Only the highlighted card gets a 2 dp PURPLE border. Every card has 2 dp extra left padding.
     */
    private static View option(Activity activity, String title, String subtitle,
                               boolean highlighted, View.OnClickListener action) {
        LinearLayout option = new LinearLayout(activity);
        option.setOrientation(LinearLayout.VERTICAL);
        int p = dp(activity, 14);
        option.setPadding(p + dp(activity, 2), p, p, p);
        option.setBackground(round(OPTION, dp(activity, 14),
                highlighted ? dp(activity, 2) : 0, PURPLE));
        option.setClickable(true);
        option.setFocusable(true);
        option.setOnClickListener(action);
        option.addView(text(activity, title, 16, 0xffffffff, true));
        if (subtitle != null) {
            TextView detail = text(activity, subtitle, 13, MUTED, false);
            detail.setPadding(0, dp(activity, 2), 0, 0);
            option.addView(detail);
        }
        return option;
    }

    private static TextView text(Activity activity, String value, int sp, int color,
                                 boolean bold) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(color);
        // Boldness comes from the medium sans-serif family, not from a bold style.
        if (bold) label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return label;
    }

    private static GradientDrawable round(int color, int radius, int stroke, int border) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        // A zero stroke leaves the shape with no border at all.
        if (stroke > 0) shape.setStroke(stroke, border);
        return shape;
    }

    /**
     * Rounds to the nearest pixel; for example, 14 dp at density 2.75 is 38.5, which becomes 39.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
