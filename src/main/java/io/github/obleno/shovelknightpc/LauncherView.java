/*
 * Draws a pixel-art launcher menu onto a fixed-height offscreen bitmap and scales it to fill the
 * view height, redrawing every animation frame. The constructor loads optional image assets, a
 * bitmap font and a logo override; each missing asset falls back to shapes drawn in code, and a
 * missing font falls back to the TTF. The caller sets the fields items, status, note, progress and
 * selected. scene() then picks one of three layouts (progress screen, import window, or plain
 * list) and records a touch rectangle for each row drawn. onTouchEvent undoes the onDraw scaling
 * to test those rectangles and reports a release over a row to the Host.
 */
package io.github.obleno.shovelknightpc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The pixel-art menu rendered onto an offscreen Bitmap and scaled up with
 *  nearest-neighbour sampling. */
final class LauncherView extends View {
    /**
     * Receives the text of the row under the finger when a touch is released over it.
     */
    interface Host { void choose(String item); }

    // 1-bit shovel sprite, 16 rows of 16 bits
    private static final int[] SHOVEL = {
            0b0000000000000000, 0b0001110000000000, 0b0011110000000000,
            0b0111011000000000, 0b0110110000000000, 0b0111111000000000,
            0b0001011100000000, 0b0000001110010000, 0b0000000111111000,
            0b0000000011101100, 0b0000000011000110, 0b0000000110000011,
            0b0000000011000011, 0b0000000001100011, 0b0000000000111111,
            0b0000000000011110,
    };

    private static final int BLUE = 0xFF38C0FC;
    private static final int GOLD = 0xFFF8B800;
    private static final int GREY = 0xFFBCC0C4;

    private final Host host;
    private final Typeface ttf;
    private final Paint paint = new Paint();
    private final Paint blit = new Paint();  // unfiltered paint for the pixel art
    /**
     * The array is indexed by char code and its entries stay null for codes the JSON omits. The
     * whole array is null when loading fails, which switches text() and textWidth() to the TTF.
     */
    private int[][] font;                    // char -> {w, h, xoff, yoff, advance, row bits × h}
    private Bitmap frame;
    private Bitmap cursor;    // game/cursor.png, null -> procedural fallback
    private Bitmap panel9;    // 9-slice window frame
    private Bitmap brackets;  // the selection bracket pair
    private Bitmap logo;      // game/logo.png, replaced by files/launcher/logo.rgba when present
    private int viewW;
    private static final int viewH = 240;  // fixed art canvas height; the width follows the screen aspect

    /**
     * Only the first hits.length (8) entries are laid out or touchable.
     */
    String[] items = new String[0];
    String status = "";
    String note = "";      // second status line drawn in grey
    float progress = -1;   // >= 0 turns the view into the copy progress screen
    boolean digging;
    /**
     * Index into items that gets the cursor or the brackets; a touch down on a row updates it.
     */
    int selected;

    /**
     * One touch rectangle per drawn row in art-pixel coordinates, rebuilt on each scene() call;
     * onTouchEvent tests against the rectangles from the last frame drawn.
     */
    private final Rect[] hits = new Rect[8];
    /**
     * Start time for the cursor bobbing animations, which derive their phase from the elapsed
     * milliseconds.
     */
    private final long t0 = System.currentTimeMillis();

    LauncherView(Context ctx, Host host) {
        super(ctx);
        this.host = host;
        ttf = Typeface.createFromAsset(ctx.getAssets(), "PressStart2P.ttf");
        paint.setAntiAlias(false);
        blit.setFilterBitmap(false);
        cursor = asset(ctx, "game/cursor.png");
        panel9 = asset(ctx, "game/panel9.png");
        brackets = asset(ctx, "game/brackets.png");
        logo = asset(ctx, "game/logo.png");
        loadFont(ctx);
        loadLogo(ctx);
    }

    /**
     * Returns null on any failure, so each caller must treat a null bitmap as a reason to use its
     * drawn fallback.
     */
    private static Bitmap asset(Context ctx, String p) {
        try (InputStream in = ctx.getAssets().open(p)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) { return null; }
    }

    /** Loads the bitmap font from game/font.json; on any error the TTF fallback is used. */
    private void loadFont(Context ctx) {
        try (InputStream in = ctx.getAssets().open("game/font.json")) {
            byte[] data = new byte[in.available()];
            // Loops because a single read may return fewer bytes than requested.
            for (int off = 0; off < data.length; ) off += in.read(data, off, data.length - off);
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            font = new int[592][];
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // JSON keys are decimal char codes; codes of 592 or more do not fit the table and
                // are skipped.
                int ch = Integer.parseInt(k);
                if (ch >= font.length) continue;
                JSONArray g = json.getJSONArray(k);
                JSONArray offs = g.getJSONArray(5);  // per-row pixel bitmaps
                // The glyph layout is {w, h, xoff, yoff, advance} followed by one int per row,
                // where bit col set means the pixel at column col is lit.
                int[] glyph = new int[5 + offs.length()];
                for (int i = 0; i < 5; i++) glyph[i] = g.getInt(i);
                for (int i = 0; i < offs.length(); i++) glyph[5 + i] = offs.getInt(i);
                font[ch] = glyph;
            }
        } catch (Exception e) { font = null; }
    }

    /** Replaces the logo with files/launcher/logo.rgba if present: a 12-byte
     *  little-endian header (magic, width, height) followed by RGBA pixels. */
    void loadLogo(Context ctx) {
        File f = new File(ctx.getFilesDir(), "launcher/logo.rgba");
        if (!f.isFile()) return;
        try (DataInputStream in = new DataInputStream(
                new FileInputStream(f))) {
            byte[] hdr = new byte[12];
            in.readFully(hdr);
            ByteBuffer b = ByteBuffer.wrap(hdr)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // A file whose first header int differs is ignored and the asset logo stays.
            if (b.getInt() != 0x474C4B53) return;  // wrong magic
            int w = b.getInt(), h = b.getInt();
            byte[] px = new byte[w * h * 4];
            in.readFully(px);
            int[] colors = new int[w * h];
            for (int i = 0; i < colors.length; i++) {  // RGBA bytes -> ARGB_8888 ints
                int o = i * 4;
                // Reorders each pixel's R,G,B,A bytes into an ARGB int; for example the bytes 10
                // 20 30 FF give 0xFF102030.
                colors[i] = ((px[o + 3] & 0xff) << 24) | ((px[o] & 0xff) << 16)
                        | ((px[o + 1] & 0xff) << 8) | (px[o + 2] & 0xff);
            }
            logo = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) { /* keep the current logo */ }
    }

    /**
     * Sets one art pixel; the frame is scaled up later, so this becomes a block on screen.
     */
    private void px(Canvas c, int x, int y, int color) {
        paint.setColor(color);
        c.drawRect(x, y, x + 1, y + 1, paint);
    }

    private int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Sums glyph advances, and counts 8 for any char with no glyph, which matches the step
            // text() takes for it.
            w += font != null && ch < font.length && font[ch] != null ? font[ch][4] : 8;
        }
        return w;
    }

    /** Draws text in the bitmap font (or the TTF fallback): the last glyph row is
     *  darkened to 87%, and a dark outline sits one pixel above each set pixel. */
    private void text(Canvas c, String s, int x, int y, int color) {
        if (font == null) {
            paint.setTypeface(ttf);
            paint.setTextSize(8f);
            paint.setColor(color);
            // The baseline sits 8 below y so that y means the top of the text, as it does for the
            // bitmap glyphs.
            c.drawText(s, x, y + 8, paint);
            return;
        }
        // Each channel of the bottom row is scaled by 0.87 and truncated; for example GOLD becomes
        // r 248→215, g 184→160, b 0.
        int r = (int) (((color >> 16) & 0xff) * 0.87f);
        int g = (int) (((color >> 8) & 0xff) * 0.87f);
        int b = (int) ((color & 0xff) * 0.87f);
        int shade = 0xff000000 | (r << 16) | (g << 8) | b;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int[] glyph = ch < font.length ? font[ch] : null;
            if (glyph == null) { x += 8; continue; }
            int gw = glyph[0], gh = glyph[1];
            for (int row = -1; row < gh; row++) {  // row -1 lets the outline reach above the glyph
                for (int col = 0; col < gw; col++) {
                    boolean inside = row >= 0 && ((glyph[5 + row] >> col) & 1) != 0;
                    // At row -1, glyph[6 + row] reads row 0, so the outline can sit above the
                    // first row. A lit pixel always wins over the outline, so the dark pixels only
                    // appear above the top of each vertical run.
                    boolean below = row + 1 < gh && ((glyph[6 + row] >> col) & 1) != 0;
                    if (inside) {
                        px(c, x + glyph[2] + col, y + glyph[3] + row,
                                row == gh - 1 ? shade : color);
                    } else if (below) {
                        px(c, x + glyph[2] + col, y + glyph[3] + row, 0xFF202020);
                    }
                }
            }
            x += glyph[4];
        }
    }

    private void drawCursor(Canvas c, int x, int y) {
        if (cursor != null) {
            c.drawBitmap(cursor, x, y, blit);
            return;
        }
        // Only even rows and columns are sampled, so the 16×16 sprite becomes 8×8. It covers
        // x+17..x+24 and y-1..y+6.
        for (int row = 0; row < 16; row += 2) {  // every other bit: half size, mirrored
            for (int col = 0; col < 16; col += 2) {
                if (((SHOVEL[row] >> col) & 1) != 0) {
                    px(c, x + 24 - col / 2, y + row / 2 - 1, BLUE);
                }
            }
        }
    }

    /** Black panel with the panel9 9-slice frame, or a 1px light border when the
     *  asset is missing. */
    private void window(Canvas c, int x, int y, int w, int h) {
        paint.setColor(0xFF000000);
        c.drawRect(x, y, x + w, y + h, paint);
        if (panel9 == null) {  // fallback without the asset
            paint.setColor(0xFFDCD9DC);
            c.drawRect(x, y, x + w, y + 1, paint);
            c.drawRect(x, y + h - 1, x + w, y + h, paint);
            c.drawRect(x, y, x + 1, y + h, paint);
            c.drawRect(x + w - 1, y, x + w, y + h, paint);
            return;
        }
        // 14px corners, edges stretched in between
        int pw = panel9.getWidth(), ph = panel9.getHeight(), k = 14;
        // Each entry is the source x, y, w, h inside panel9 followed by the destination x, y, w,
        // h. The four corners are copied at 14×14 and the four edges are stretched to span the
        // gap.
        int[][] parts = {
                {0, 0, k, k, x, y, k, k},
                {pw - k, 0, k, k, x + w - k, y, k, k},
                {0, ph - k, k, k, x, y + h - k, k, k},
                {pw - k, ph - k, k, k, x + w - k, y + h - k, k, k},
                {k, 0, pw - 2 * k, k, x + k, y, w - 2 * k, k},
                {k, ph - k, pw - 2 * k, k, x + k, y + h - k, w - 2 * k, k},
                {0, k, k, ph - 2 * k, x, y + k, k, h - 2 * k},
                {pw - k, k, k, ph - 2 * k, x + w - k, y + k, k, h - 2 * k},
        };
        for (int[] p : parts) {
            c.drawBitmap(panel9, new Rect(p[0], p[1], p[0] + p[2], p[1] + p[3]),
                    new Rect(p[4], p[5], p[4] + p[6], p[5] + p[7]), blit);
        }
    }

    /** Corner brackets around the selected import entry. */
    private void bracketsAround(Canvas c, int x, int y, int textW) {
        if (brackets != null) {
            // The left and right 7px columns of the sprite are used as the two arms. They are
            // placed 4px left of the text and 3px before its measured end, 5px above the text top.
            int h = brackets.getHeight(), bw = brackets.getWidth(), arm = 7;
            c.drawBitmap(brackets, new Rect(0, 0, arm, h),
                    new Rect(x - 4, y - 5, x - 4 + arm, y - 5 + h), blit);
            c.drawBitmap(brackets, new Rect(bw - arm, 0, bw, h),
                    new Rect(x + textW - 3, y - 5, x + textW - 3 + arm, y - 5 + h), blit);
            return;
        }
        paint.setColor(BLUE);
        int cx = x + textW;
        // The fallback draws 2px-thick L shapes in BLUE at each corner, from y-5 above the text to
        // y+11 below it.
        c.drawRect(x - 4, y - 5, x + 1, y - 3, paint);
        c.drawRect(x - 4, y - 5, x - 2, y, paint);
        c.drawRect(cx - 2, y - 5, cx + 3, y - 3, paint);
        c.drawRect(cx + 1, y - 5, cx + 3, y, paint);
        c.drawRect(x - 4, y + 9, x + 1, y + 11, paint);
        c.drawRect(x - 4, y + 6, x - 2, y + 11, paint);
        c.drawRect(cx - 2, y + 9, cx + 3, y + 11, paint);
        c.drawRect(cx + 1, y + 6, cx + 3, y + 11, paint);
    }

    private void center(Canvas c, String s, int y, int color) {
        // The x position is truncated toward zero, so odd leftover space puts the text one pixel
        // left of centre.
        text(c, s, (viewW - textWidth(s)) / 2, y, color);
    }

    /** Renders the art canvas: the main list with the shovel cursor, the import
     *  window when any item is a PASTA entry, or the copy progress screen while
     *  progress >= 0. note = second status line in grey. */
    private void scene(Canvas c, long t) {
        c.drawColor(0xFF000000);
        // Clearing first means rows that are not drawn this frame, including all rows on the
        // progress screen, cannot be hit.
        for (int i = 0; i < hits.length; i++) hits[i] = null;
        if (logo != null) {
            c.drawBitmap(logo, (viewW - logo.getWidth()) / 2, 10, blit);
        } else {
            center(c, "SHOVEL KNIGHT", 60, GOLD);
        }
        center(c, "PROJETO EXEMPLO 2026", 224, 0xFFFFFFFF);

        boolean menu = false;
        // Any item beginning with "PASTA" switches the whole list to the import window layout.
        for (String s : items) if (s.startsWith("PASTA")) menu = true;

        if (progress >= 0) {  // copy progress screen
            int cx = viewW / 2;
            window(c, cx - 148, 56, 296, 96);
            center(c, "-COPIANDO-", 64, BLUE);
            // For example progress 0.5 fills 128 of the 256 inner columns; the white rectangle 1px
            // larger on every side forms the bar's border.
            int barW = (int) (progress * 256);
            paint.setColor(0xFFFFFFFF);
            c.drawRect(cx - 129, 89, cx + 129, 101, paint);
            paint.setColor(0xFF000000);
            c.drawRect(cx - 128, 90, cx + 128, 100, paint);
            for (int x = 0; x < barW; x++) {
                for (int y = 0; y < 10; y++) {  // dithered fill
                    px(c, cx - 128 + x, 90 + y,
                            (x * 31 + y * 17) % 7 == 0 ? 0xFF503000
                                    : y < 2 ? 0xFF00A800 : 0xFF7C4800);
                }
            }
            center(c, Math.round(progress * 100) + "%", 106, 0xFFFFFFFF);
            if (!note.isEmpty()) center(c, note.toUpperCase(), 120, GREY);
            // The fallback shovel's right edge lies 24 px right of its x, so this puts the shovel
            // at the filled end of the bar, shifting by 1px every 120 ms.
            drawCursor(c, cx - 128 + barW - 24 - (int) ((t / 120) % 2), 80);
        } else if (menu) {
            int cx = viewW / 2, x = cx - 128;
            window(c, x, 48, 256, 112);
            center(c, "-IMPORTAR-", 56, BLUE);
            for (int i = 0; i < items.length && i < hits.length; i++) {
                int y = 78 + i * 16;  // hit rows span y 73..89 per item
                int tw = textWidth(items[i]);
                int bx = cx - 112;
                text(c, items[i], bx, y, 0xFFFFFFFF);
                if (i == selected) bracketsAround(c, bx, y, tw);
                hits[i] = new Rect(x, 73 + i * 16, cx + 128, 89 + i * 16);
            }
            if (!note.isEmpty()) center(c, note, 142, GREY);
        } else {
            int cx = viewW / 2;
            for (int i = 0; i < items.length && i < hits.length; i++) {
                int y = 134 + i * 13;  // 13px rows starting at y=134
                text(c, items[i], cx - 38, y, 0xFFFFFFFF);
                // Each row's target spans the full art width and is 13px tall, matching the row
                // pitch, so neighbouring rows do not overlap.
                hits[i] = new Rect(0, 131 + i * 13, viewW, 144 + i * 13);
            }
            if (items.length > 0) {
                // The cursor follows selected and alternates by 1px every 350 ms.
                drawCursor(c, cx - 74 - (int) ((t / 350) % 2), 135 + selected * 13);
            }
            if (!note.isEmpty()) center(c, note, 196, GREY);
        }
        // The status line is drawn in all three layouts, after the layout-specific content.
        if (!status.isEmpty()) center(c, status, 206, BLUE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        // The render width follows the screen aspect, at least 400 art pixels.
        viewW = Math.max(400, Math.round(w * (float) viewH / h));
        // The frame is reallocated only when the width changes, for example after a rotation.
        if (frame == null || frame.getWidth() != viewW) {
            frame = Bitmap.createBitmap(viewW, viewH, Bitmap.Config.ARGB_8888);
        }
        scene(new Canvas(frame), System.currentTimeMillis() - t0);
        // Fit vertically and center horizontally.
        float scale = (float) h / viewH;
        // For 1920×1080 the scale is 4.5, drawW is round(1921.5) = 1922 and left is -1.
        int drawW = Math.round(viewW * scale);
        canvas.drawColor(0xFF000000);
        int left = (w - drawW) / 2;
        canvas.drawBitmap(frame, null, new Rect(left, 0, left + drawW, h), blit);
        // Schedules the next frame unconditionally, so the view keeps animating while it is
        // attached.
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touch is ignored while the progress screen shows; returning true still consumes the
        // gesture.
        if (progress >= 0 || getHeight() == 0) return true;
        // Inverse of the onDraw blit mapping:
        // ax in [0,viewW), ay in [0,viewH).
        float scale = (float) getHeight() / viewH;
        int drawW = Math.round(viewW * scale);
        // The float division of the margin mirrors onDraw's integer left only to within half a
        // pixel. For example, on 1920×1080 a tap at (640, 432) maps to ax = 641/4.5 ≈ 142 and ay =
        // 96.
        float ax = (e.getX() - (getWidth() - drawW) / 2f) / scale, ay = e.getY() / scale;
        for (int i = 0; i < items.length && i < hits.length; i++) {
            if (hits[i] != null && hits[i].contains((int) ax, (int) ay)) {
                // A down event only moves the selection, while an up event chooses whichever row
                // is under the finger at release, even if the down landed on another row.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    selected = i;
                    invalidate();
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    host.choose(items[i]);
                }
                return true;
            }
        }
        // Returning true for every event keeps the later move and up events of the gesture coming
        // to this view.
        return true;
    }
}
