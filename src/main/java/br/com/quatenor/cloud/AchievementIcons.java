/*
 * Builds an ordered map from achievement id to a local icon file, then writes that map out as a
 * ZIP archive. find reads each JSON file, which holds either a top-level array or an object with a
 * "conquistas" or "achievements" array. For each valid id it resolves an icon path against the
 * JSON file's own folder. zipTo then names each ZIP entry from the map key plus the icon's
 * extension, so it relies on every file having a supported extension, which find already checks.
 */
package br.com.quatenor.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds local icon files referenced by achievement JSON files and packs the found set
 * into one store-mode ZIP. Only files named by those references are collected.
 */
final class AchievementIcons {
    /**
     * 256 KiB, that is 262144 bytes; local skips any icon larger than this.
     */
    static final long MAX_ICON = 256 * 1024;

    private AchievementIcons() {}

    /**
     * Files are processed in list order. A repeated id replaces the earlier icon but keeps its
     * first position in the LinkedHashMap. Any exception, such as an oversized file or bad JSON,
     * skips the rest of that file, while the entries it already added stay.
     */
    static Map<String, File> find(List<File> files) {
        Map<String, File> result = new LinkedHashMap<>();
        for (File file : files) {
            try {
                JSONArray entries = achievements(new String(readAll(file), "UTF-8").trim());
                if (entries == null) continue;
                // At most 500 entries are examined per file.
                for (int i = 0; i < entries.length() && i < 500; i++) {
                    JSONObject item = entries.optJSONObject(i);
                    if (item == null) continue;
                    String key = item.optString("id", "");
                    // The id becomes the ZIP entry name, and this pattern allows 1 to 64
                    // characters with no slashes.
                    if (!key.matches("[A-Za-z0-9_.:-]{1,64}")) continue;
                    // "imagem_local" is tried first. If it is absent, "imagem" is tried, and
                    // "image" only when "imagem" is absent, not when it is present but unusable.
                    File icon = local(file.getParentFile(), item.optString("imagem_local", ""));
                    if (icon == null) icon = local(file.getParentFile(),
                            item.optString("imagem", item.optString("image", "")));
                    if (icon != null) result.put(key, icon);
                }
            } catch (Exception ignored) {}
        }
        return result;
    }

    private static JSONArray achievements(String text) throws Exception {
        if (text.startsWith("[")) return new JSONArray(text);
        JSONObject root = new JSONObject(text);
        JSONArray pt = root.optJSONArray("conquistas");
        // "conquistas" wins over "achievements"; null means neither key holds an array, and find
        // skips the file.
        return pt != null ? pt : root.optJSONArray("achievements");
    }

    private static File local(File folder, String value) {
        if (value == null || value.isEmpty() || value.equals("null") || value.contains("://")) return null;
        File child = new File(value);
        // Relative paths resolve against the JSON file's folder; absolute paths are kept as given.
        if (!child.isAbsolute() && folder != null) child = new File(folder, value);
        if (extension(child.getName()) == null || !child.isFile()
                || child.length() > MAX_ICON) return null;
        return child;
    }

    private static byte[] readAll(File file) throws IOException {
        // The size is checked before opening, so oversized files are never read into memory.
        if (file.length() > SaveFolders.MAX_FILE_BYTES) throw new IOException("grande demais");
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    /**
     * The result is lowercase. For example "Trophy.PNG" gives "png", while "icon" and "a.gif" give
     * null.
     */
    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
                || ext.equals("webp") ? ext : null;
    }

    /**
     * For example, key "first_win" mapped to "Win.JPG" becomes the entry "first_win.jpg". Closing
     * the ZipOutputStream also closes the caller's output stream.
     */
    static void zipTo(Map<String, File> files, OutputStream output) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.setLevel(Deflater.NO_COMPRESSION);
            for (Map.Entry<String, File> entry : files.entrySet()) {
                ZipEntry item = new ZipEntry(entry.getKey() + "."
                        + extension(entry.getValue().getName()));
                zip.putNextEntry(item);
                try (InputStream input = new FileInputStream(entry.getValue())) {
                    int read;
                    while ((read = input.read(buffer)) > 0) zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
        }
    }
}
