/*
 * Collects a game's save files, and optionally its achievement files, from folders declared in the
 * app's manifest metadata, so they can be hashed, zipped, backed up and restored. fromManifest
 * builds an instance from the metadata keys. entries() is the shared listing that contentHash,
 * lastModified, zipTo and restoreFrom all rely on. It pairs each zip name under "save/" or
 * "achievements/" with an absolute path, sorted by name. restoreFrom extracts into a staging
 * folder inside backupsDir, checks every destination, then deletes the current save files and
 * moves the extracted ones in. achievementsJson merges the unlocked achievements of all
 * achievement files into one JSON object.
 */
package br.com.quatenor.cloud;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As pastas de save de um jogo, lidas do AndroidManifest.
 */
public final class SaveFolders {

    /**
     * Only SAVE_DIR is required. SAVE_PATHS and SAVE_EXCLUDE hold ';'-separated relative paths,
     * and ACHIEVEMENTS_DIR may list several ';'-separated candidates; the directory values accept
     * the prefixes handled by resolve.
     */
    public static final String META_SAVE_DIR = "br.com.quatenor.cloud.SAVE_DIR";
    public static final String META_SAVE_PATHS = "br.com.quatenor.cloud.SAVE_PATHS";
    public static final String META_SAVE_EXCLUDE = "br.com.quatenor.cloud.SAVE_EXCLUDE";
    public static final String META_ACHIEVEMENTS_DIR = "br.com.quatenor.cloud.ACHIEVEMENTS_DIR";

    /** Tamanho maximo do zip compactado. */
    public static final long MAX_BYTES = 50L << 20;

    /** Limite dos bytes lidos antes de compactar (e dos bytes extraidos no restore). */
    public static final long MAX_RAW_BYTES = 512L << 20;

    /** Quantos antes-da-nuvem guardar. */
    static final int KEEP_BACKUPS = 3;

    /**
     * Root of the save; the name of every "save/" zip entry is a path relative to this folder,
     * using '/' separators.
     */
    public final File base;
    /** Relativos a {@link #base}. Vazio = a pasta inteira. */
    final List<String> paths;
    /** Relativos a base, que nao vao pra nuvem. */
    final List<String> exclude;
    /** Pasta ou arquivo .json das conquistas, se houver. */
    public final File achievements;

    SaveFolders(File base, List<String> paths, List<String> exclude, File achievements) {
        this.base = base;
        this.paths = paths;
        this.exclude = exclude;
        this.achievements = achievements;
    }

    /** Null se o jogo nao declarou nenhum caminho. */
    public static SaveFolders fromManifest(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled; the bundle is null when the
            // manifest declares no meta-data at all.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle m = ai.metaData;
            // Without SAVE_DIR the game counts as unconfigured, even if the other keys are
            // present.
            if (m == null || m.getString(META_SAVE_DIR) == null) return null;
            String achievements = m.getString(META_ACHIEVEMENTS_DIR);
            return new SaveFolders(
                    resolve(context, m.getString(META_SAVE_DIR)),
                    split(m.getString(META_SAVE_PATHS)),
                    split(m.getString(META_SAVE_EXCLUDE)),
                    achievements == null ? null : resolveFirst(context, achievements));
        } catch (PackageManager.NameNotFoundException e) {
            // Only raised if the app's own package cannot be found; treated the same as having no
            // configuration.
            return null;
        }
    }

    /** Separados por ';'. O primeiro que existir e usado; se nenhum existir, o primeiro da lista. */
    static File resolveFirst(Context context, String raw) {
        // Remembers the first non-blank candidate as the fallback: for "files:a;external:b" where
        // neither exists, the result is getFilesDir()/a. If raw holds only blanks and separators,
        // the result is null.
        File first = null;
        for (String part : raw.split(";")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            File f = resolve(context, part);
            if (f.exists()) return f;
            if (first == null) first = f;
        }
        return first;
    }

    /** Prefixo de onde esta o caminho. Sem prefixo, e literal. */
    static File resolve(Context context, String raw) {
        // Each substring drops exactly its prefix ("files:" is 6 chars, "documents:" 10,
        // "external:" 9), so "files:saves" becomes getFilesDir()/saves.
        if (raw.startsWith("files:")) return new File(context.getFilesDir(), raw.substring(6));
        if (raw.startsWith("documents:")) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    raw.substring(10));
        }
        if (raw.startsWith("external:")) {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // internal files dir is used instead.
            File dir = context.getExternalFilesDir(null);
            return new File(dir == null ? context.getFilesDir() : dir, raw.substring(9));
        }
        return new File(raw);
    }

    /** Caminhos relativos separados por ';'. */
    static List<String> split(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String p : raw.split(";")) {
            // Example: " /slots/a/ " becomes "slots/a". Entries that end up empty, or that contain
            // a ".." segment, are dropped silently.
            p = p.trim().replaceAll("^/+|/+$", "");
            // ".." sairia da pasta base; barras nas pontas sao removidas.
            if (p.isEmpty() || Arrays.asList(p.split("/")).contains("..")) continue;
            out.add(p);
        }
        return out;
    }

    // ---- coleta -------------------------------------------------------------------------------

    List<String[]> entries() {
        // Each element is {zip name, absolute path}. With no paths configured the whole base is
        // walked from an empty upath, giving names like "save/slot1.dat".
        List<String[]> out = new ArrayList<>();
        if (paths.isEmpty()) collectSave(base, "", out);
        else for (String p : paths) collectSave(new File(base, p), p, out);
        for (File f : achievementFiles()) out.add(new String[] {"achievements/" + f.getName(), f.getAbsolutePath()});
        // Sorting by zip name makes the hash and the zip independent of the order listFiles
        // returns.
        Collections.sort(out, (a, b) -> a[0].compareTo(b[0]));
        return out;
    }

    /**
     * Recursive walk where upath is the path relative to base. The root call passes an empty upath
     * and so skips the exclusion check. A path that is neither a directory nor a file adds
     * nothing.
     */
    private void collectSave(File f, String upath, List<String[]> out) {
        if (!upath.isEmpty() && excluded(upath)) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            // listFiles returns null for unreadable directories; their contents are skipped
            // without error.
            if (kids == null) return;
            for (File c : kids) collectSave(c, upath.isEmpty() ? c.getName() : upath + "/" + c.getName(), out);
        } else if (f.isFile()) {
            // This suffix marks the temporary copies made by move, so a leftover one never enters
            // the save.
            if (f.getName().endsWith(".quatenor-tmp")) return;
            out.add(new String[] {"save/" + upath, f.getAbsolutePath()});
        }
    }

    /**
     * Matches the excluded path itself or anything under it: "a" excludes "a/b" but not "ab".
     */
    boolean excluded(String p) {
        for (String e : exclude) if (p.equals(e) || p.startsWith(e + "/")) return true;
        return false;
    }

    /**
     * Used by restoreFrom to filter zip entries. Exclusion wins over paths, and with no paths
     * configured every non-excluded path is accepted.
     */
    boolean included(String p) {
        if (excluded(p)) return false;
        if (paths.isEmpty()) return true;
        for (String s : paths) if (p.equals(s) || p.startsWith(s + "/")) return true;
        return false;
    }

    /**
     * A single configured file is taken regardless of extension or size. For a directory, only
     * direct children ending in ".json" (any case) are taken. A missing path yields an empty list,
     * because isFile is false and listFiles is null.
     */
    List<File> achievementFiles() {
        List<File> out = new ArrayList<>();
        if (achievements == null) return out;
        if (achievements.isFile()) out.add(achievements);
        else {
            File[] kids = achievements.listFiles();
            if (kids != null) for (File f : kids) {
                // Tamanho conferido antes de ler o arquivo para a memoria.
                if (f.isFile() && f.getName().toLowerCase().endsWith(".json") && f.length() <= MAX_FILE_BYTES) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /**
     * 512 * 1024 = 524,288 bytes. It applies to files listed from an achievements folder and
     * to every achievements file that AchievementIcons reads.
     */
    static final long MAX_FILE_BYTES = 512 * 1024;

    // ---- hash e mtime -------------------------------------------------------------------------

    /** Hash do conteudo (nomes e bytes); null se nao ha nenhum arquivo de save. */
    String contentHash() throws IOException {
        // Returns null when only achievement entries exist, so backup treats a save with no save
        // files as nothing to back up.
        List<String[]> es = entries();
        boolean save = false;
        for (String[] e : es) if (e[0].startsWith("save/")) save = true;
        if (!save) return null;
        MessageDigest md = sha256();
        byte[] buf = new byte[65536];
        for (String[] e : es) {
            // Each entry feeds its name, a zero byte, its content and another zero byte, which
            // delimits where each name and each file's bytes begin and end.
            md.update(e[0].getBytes("UTF-8"));
            md.update((byte) 0);
            try (InputStream in = new FileInputStream(e[1])) {
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            md.update((byte) 0);
        }
        // A SHA-256 digest is 32 bytes, so the result is 64 lower-case hex characters.
        return hex(md.digest());
    }

    /** Maior mtime dos arquivos de save. */
    long lastModified() {
        // Stays 0 when there are no save files; achievement files never count toward the result.
        long m = 0;
        for (String[] e : entries()) {
            if (e[0].startsWith("save/")) m = Math.max(m, new File(e[1]).lastModified());
        }
        return m;
    }

    // ---- zip ----------------------------------------------------------------------------------

    /** @throws IOException se o save passar de MAX_RAW_BYTES lidos ou MAX_BYTES compactados. */
    void zipTo(OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        // Counts compressed bytes as they reach the caller's stream, so the limit applies to the
        // actual zip size.
        CountingOutputStream counted = new CountingOutputStream(out);
        long raw = 0;
        try (ZipOutputStream zip = new ZipOutputStream(counted)) {
            zip.setLevel(Deflater.BEST_COMPRESSION);
            for (String[] e : entries()) {
                zip.putNextEntry(new ZipEntry(e[0]));
                try (InputStream in = new FileInputStream(e[1])) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // raw accumulates across all entries, so the 512 MB cap applies to the
                        // whole save, not to each file.
                        raw += n;
                        // Por bytes lidos, nao so pelo tamanho compactado.
                        if (raw > MAX_RAW_BYTES) throw new IOException("save maior que 512 MB sem compactar");
                        zip.write(buf, 0, n);
                        // The deflater buffers its output, so count can lag behind; the check
                        // after finish() catches whatever is flushed at the end. On a throw, the
                        // caller's stream may already hold partial output.
                        if (counted.count > MAX_BYTES) throw new IOException("save compactado maior que 50 MB");
                    }
                }
                zip.closeEntry();
            }
            zip.finish();
            if (counted.count > MAX_BYTES) throw new IOException("save compactado maior que 50 MB");
        }
    }

    /**
     * Overrides the array write as well as the single-byte one, so bulk writes pass straight
     * through while still being counted.
     */
    private static final class CountingOutputStream extends FilterOutputStream {
        long count;

        CountingOutputStream(OutputStream out) { super(out); }

        @Override public void write(int b) throws IOException { out.write(b); count++; }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }

    // ---- backup antes de restaurar ------------------------------------------------------------

    /** Zipa o save atual em backupsDir, mantendo so os KEEP_BACKUPS mais recentes. */
    File backup(File backupsDir) throws IOException {
        // Returns null with no directory created when there is nothing to back up.
        if (contentHash() == null) return null;
        backupsDir.mkdirs();
        // The millisecond timestamp makes name order match creation order, as long as the digit
        // count stays the same, which prune relies on.
        File f = new File(backupsDir, "antes-da-nuvem-" + System.currentTimeMillis() + ".zip");
        try (OutputStream out = new FileOutputStream(f)) {
            zipTo(out);
        }
        // Pruning runs after the new zip is written, so the new backup is counted among the ones
        // kept.
        prune(backupsDir);
        return f;
    }

    private static void prune(File backupsDir) {
        File[] files = backupsDir.listFiles((d, n) -> n.startsWith("antes-da-nuvem-") && n.endsWith(".zip"));
        if (files == null || files.length <= KEEP_BACKUPS) return;
        // Sorted newest first; everything from index KEEP_BACKUPS on is deleted, e.g. with 5
        // backups the 2 oldest go.
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        for (int i = KEEP_BACKUPS; i < files.length; i++) files[i].delete();
    }

    // ---- restore ------------------------------------------------------------------------------

    /**
     * Extrai o zip INTEIRO para uma staging antes de mexer no save. So entao coloca no lugar:
     * assim qualquer problema na extracao (nome malicioso, zip cortado) nao toca no save atual.
     */
    void restoreFrom(InputStream in, File backupsDir) throws IOException {
        File staging = new File(backupsDir, "quatenor_restore");
        // Clears anything left by an earlier restore that stopped partway.
        deleteTree(staging);
        List<String> saves = new ArrayList<>();
        List<String> achievementNames = new ArrayList<>();
        byte[] buf = new byte[65536];
        long raw = 0;

        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Directory entries are skipped; parent folders are created per file below.
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (!safeEntryName(name)) throw new IOException("nome inválido no zip: " + name);
                // O separador no fim evita aceitar pastas irmas com o mesmo prefixo.
                if (!new File(staging, name).getCanonicalPath()
                        .startsWith(staging.getCanonicalPath() + File.separator)) {
                    throw new IOException("nome inválido no zip: " + name);
                }

                // Entries are filtered through included, so a zip can only place files inside the
                // configured paths and never into excluded ones; "save/a/b" gives upath "a/b".
                if (name.startsWith("save/")) {
                    String upath = name.substring(5);
                    if (!included(upath)) continue;
                    saves.add(upath);
                } else if (name.startsWith("achievements/") && name.indexOf('/', 13) < 0) {
                    achievementNames.add(name.substring(13));
                } else continue;

                File out = new File(staging, name);
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        // raw totals the decompressed bytes of every written entry, capping the
                        // whole extraction at MAX_RAW_BYTES.
                        raw += n;
                        if (raw > MAX_RAW_BYTES) throw new IOException("zip maior que 512 MB aberto");
                        os.write(buf, 0, n);
                    }
                }
            }
        }

        // A zip holding only achievements is rejected before the current save is touched.
        if (saves.isEmpty()) {
            deleteTree(staging);
            throw new IOException("zip sem save");
        }

        // The trailing separator keeps a sibling such as "base2" from passing as inside "base".
        String basePath = base.getCanonicalPath() + File.separator;
        // Every destination is validated before any delete or move, so a bad name fails before the
        // current save is touched.
        for (String upath : saves) {
            // Cada destino tem que ficar dentro da pasta base.
            if (!new File(base, upath).getCanonicalPath().startsWith(basePath)) {
                deleteTree(staging);
                throw new IOException("nome inválido no zip: save/" + upath);
            }
        }
        // Remove os arquivos de save atuais e move os extraidos para o lugar.
        for (String[] e : entries()) if (e[0].startsWith("save/")) new File(e[1]).delete();
        for (String upath : saves) {
            File from = new File(staging, "save/" + upath);
            move(from, new File(base, upath));
        }
        // Extracted achievement files are only placed when an achievements location is configured.
        for (String f : achievementNames) {
            if (achievements == null) continue;
            File from = new File(staging, "achievements/" + f);
            // Se achievements aponta para um .json unico, o arquivo extraido vai exatamente para ele.
            File to = achievements.getName().toLowerCase().endsWith(".json")
                    ? achievements : new File(achievements, f);
            move(from, to);
        }
        // Also removes any source files that move copied instead of renaming.
        deleteTree(staging);
    }

    /**
     * Rejects absolute names, backslashes, colons and any "." or ".." segment. The -1 limit keeps
     * trailing empty parts, and empty segments such as the one in "a//b" pass.
     */
    static boolean safeEntryName(String name) {
        if (name == null || name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
            return false;
        }
        for (String part : name.split("/", -1)) {
            if (part.equals("..") || part.equals(".")) return false;
        }
        return true;
    }

    /**
     * Rename is tried first. If it fails, the data is copied to a sibling temp file that is then
     * renamed onto the target, so the target never holds a partial copy under its own name.
     */
    private static void move(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) parent.mkdirs();
        if (from.renameTo(to)) return;
        // Rename falhou: copia para um temporario ao lado do destino e renomeia.
        File tmp = new File(to.getPath() + ".quatenor-tmp");
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(to)) throw new IOException("não consegui gravar " + to);
    }

    // ---- achievements.json sintetico ----------------------------------------------------------

    String achievementsJson() {
        // Null only when no achievements location is configured; otherwise the result is always an
        // object with a "conquistas" array, possibly empty.
        if (achievements == null) return null;
        JSONArray unlocked = new JSONArray();
        for (File f : achievementFiles()) {
            try {
                String raw = read(f).trim();
                JSONArray list;
                // A file may be a bare array or an object wrapping one; elements are appended in
                // file order and duplicates are kept.
                if (raw.startsWith("[")) list = new JSONArray(raw);
                else list = listOf(new JSONObject(raw));
                for (int i = 0; i < list.length(); i++) unlocked.put(list.get(i));
            } catch (Exception e) {
                // Arquivo ilegivel ou json invalido e ignorado.
            }
        }
        try {
            // On Android, JSONObject.put declares a checked JSONException, hence the catch
            // returning null.
            return new JSONObject().put("conquistas", unlocked).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "conquistas" is preferred over "achievements"; when neither holds an array, the result is an
     * empty list.
     */
    private static JSONArray listOf(JSONObject o) {
        JSONArray a = o.optJSONArray("conquistas");
        if (a == null) a = o.optJSONArray("achievements");
        return a == null ? new JSONArray() : a;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; files listed from a directory are
     * capped at MAX_FILE_BYTES before reaching here.
     */
    static String read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    // ---- util ---------------------------------------------------------------------------------

    static void deleteTree(File f) {
        // Depth-first deletion. For plain files or missing paths listFiles is null, so only f
        // itself is deleted.
        File[] kids = f.listFiles();
        if (kids != null) for (File c : kids) deleteTree(c);
        f.delete();
    }

    static MessageDigest sha256() {
        try {
            // Every Java platform is required to provide SHA-256; the checked exception is wrapped
            // as unchecked.
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking gives a value from 0 to 255, printed as two lower-case hex digits.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
