/*
 * Copies a Shovel Knight install from a chosen .zip or document-tree folder into filesDir/game,
 * reporting byte progress through Progress. Both fromZip and fromFolder stage files under
 * filesDir/game.tmp and keep only the paths that keep accepts. Both end in finish, which checks
 * the required files and the executable's SHA-256 before swapping the staged tree into place. Each
 * import returns null on success or a message for the user. installed repeats finish's file checks
 * on the final directory, without the hash.
 */
package io.github.obleno.shovelknightpc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Importa o jogo para o armazenamento interno. Só aceita o ShovelKnight.exe da
 * versão GOG 4.1a, conferido pelo sha256 do executável. Duas fontes:
 *
 *  - ZIP: lido com ZipInputStream a partir do documento escolhido.
 *  - Pasta: copia só o que a lista abaixo guarda.
 */
final class Importer {

    /** sha256 do ShovelKnight.exe desta versão (GOG, 4.1a). */
    static final String EXE_SHA256 =
            "2d8b8ac492be0998f2a050f01c4007ed8feeede71fef24d69260799af020fac6";

    /** Arquivos soltos guardados. */
    static final String[] TOP = {
        "ShovelKnight.exe", "fmodex.dll", "fmod_event.dll"
    };

    /**
     * Called after every buffer is written, with the running byte count, the expected total (0
     * when unknown) and the current entry or relative path.
     */
    interface Progress {
        void at(long doneBytes, long totalBytes, String current);
    }

    static File gameDir(Context ctx) {
        return new File(ctx.getFilesDir(), "game");
    }

    /**
     * True only when the three TOP files and data/sound.fev all exist as regular files; a partial
     * copy leaves it false.
     */
    static boolean installed(Context ctx) {
        File g = gameDir(ctx);
        for (String t : TOP) {
            if (!new File(g, t).isFile()) return false;
        }
        return new File(g, "data/sound.fev").isFile();
    }

    /** Mapeia um caminho relativo ao executável GOG para o nosso; null = ignora. */
    private static String keep(String gog) {
        // Loose files match TOP case-insensitively and take TOP's spelling, e.g.
        // "SHOVELKNIGHT.EXE" becomes "ShovelKnight.exe".
        for (String t : TOP) {
            if (gog.equalsIgnoreCase(t)) return t;
        }
        // tudo da pasta data/ vai
        if (gog.regionMatches(true, 0, "data/", 0, 5) && gog.length() > 5) {
            return "data/" + gog.substring(5);
        }
        return null;
    }

    /**
     * Extrai a árvore do jogo de um .zip: a pasta que contém o ShovelKnight.exe
     * lá dentro vira filesDir/game.
     */
    static String fromZip(Context ctx, Uri zip, Progress p) {
        // Clears leftovers from an earlier failed import before staging.
        File tmp = new File(ctx.getFilesDir(), "game.tmp");
        deleteTree(tmp);

        // Size of the .zip itself, or 0 if the provider can't report it; done counts extracted
        // bytes.
        long totalZip = size(ctx, zip);
        long done = 0;
        String prefix = null; // diretório dentro do zip onde mora o ShovelKnight.exe

        // 1ª passada: extrai tudo para raw/; os arquivos do jogo são separados depois.
        try (InputStream in = ctx.getContentResolver().openInputStream(zip);
             ZipInputStream zis = new ZipInputStream(
                     new BufferedInputStream(in, 1 << 20))) {

            byte[] buf = new byte[1 << 20];
            ZipEntry e;
            List<String> entries = new ArrayList<>(); // nomes no zip

            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName().replace('\\', '/');
                // Entries whose name contains ".." are skipped before the executable check and
                // before any write.
                if (name.contains("..")) continue; // sem fuga de diretório

                // The match is case-insensitive and the last match wins. prefix is everything
                // before the file name, e.g. "Shovel Knight/ShovelKnight.exe" gives "Shovel
                // Knight/", and a root-level exe gives "".
                if (name.toLowerCase().endsWith("shovelknight.exe")) {
                    prefix = name.substring(0, name.length() - "ShovelKnight.exe".length());
                }
                if (e.isDirectory()) continue;

                File f = new File(tmp, "raw/" + name);
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        if (p != null) p.at(done, totalZip, name);
                    }
                }
                // Only written files are recorded, so the second pass moves extracted entries
                // only.
                entries.add(name);
            }
            if (prefix == null) {
                deleteTree(tmp);
                return "O .zip não tem o ShovelKnight.exe.";
            }
            // espelha só o que vem depois do prefixo (ex.: "Shovel Knight/")
            File dest = new File(tmp, "game");
            // Entries outside prefix or rejected by keep stay in tmp/raw and go away when tmp is
            // deleted.
            for (String name : entries) {
                if (!name.startsWith(prefix)) continue;
                String rel = keep(name.substring(prefix.length()));
                if (rel == null) continue;
                File out = new File(dest, rel);
                out.getParentFile().mkdirs();
                new File(tmp, "raw/" + name).renameTo(out);
            }
            return finish(ctx, dest, tmp);
        } catch (Exception e) {
            deleteTree(tmp);
            // Any I/O or provider error becomes the returned message once staging is cleared.
            return "Erro ao ler o .zip: " + e.getMessage();
        }
    }

    private static final class Doc {
        String id, name;
        boolean dir;
        long size;
    }

    private static List<Doc> children(ContentResolver cr, Uri tree, String into) {
        List<Doc> out = new ArrayList<>();
        Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(tree, into);
        // Column indexes 0 to 3 follow this projection's order; a null cursor gives an empty list.
        try (Cursor c = cr.query(u, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1);
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                // A provider without a size gives 0.
                d.size = c.isNull(3) ? 0 : c.getLong(3);
                out.add(d);
            }
        }
        return out;
    }

    /** Acha a pasta que contém o ShovelKnight.exe (a escolhida pode estar acima dela). */
    private static String findGame(ContentResolver cr, Uri tree, String docId, int depth) {
        List<Doc> kids = children(cr, tree, docId);
        // Files are checked before subfolders, so a shallower executable wins over a deeper one.
        for (Doc d : kids) {
            if (!d.dir && d.name.equalsIgnoreCase("ShovelKnight.exe")) return docId;
        }
        // fromFolder passes 3, so the chosen folder and up to three levels below it are searched
        // depth-first.
        if (depth == 0) return null;
        for (Doc d : kids) {
            if (!d.dir) continue;
            String r = findGame(cr, tree, d.id, depth - 1);
            if (r != null) return r;
        }
        return null;
    }

    /** Lista recursiva, filtrando cedo para o total de bytes já vir certo. */
    private static void list(ContentResolver cr, Uri tree, String into,
                             String rel, List<Object[]> out) {
        for (Doc d : children(cr, tree, into)) {
            // Path relative to the game folder, e.g. "data", then "data/sound.fev".
            String r = rel.isEmpty() ? d.name : rel + "/" + d.name;
            if (d.dir) {
                // At the top level only a folder whose name matches data is entered; below that
                // every folder is walked.
                if (rel.isEmpty() && !d.name.equalsIgnoreCase("data")
                        && !r.startsWith("data")) {
                    continue; // do nível de cima só interessa a pasta data
                }
                list(cr, tree, d.id, r, out);
            } else {
                // Filtering here keeps the sizes of dropped files out of the total.
                String mapped = keep(r);
                if (mapped != null) out.add(new Object[] { d.id, mapped, d.size });
            }
        }
    }

    /** Copia o jogo de uma pasta escolhida com ACTION_OPEN_DOCUMENT_TREE. */
    static String fromFolder(Context ctx, Uri tree, Progress p) {
        ContentResolver cr = ctx.getContentResolver();
        File tmp = new File(ctx.getFilesDir(), "game.tmp");
        deleteTree(tmp);

        try {
            String game = findGame(cr, tree,
                    DocumentsContract.getTreeDocumentId(tree), 3);
            if (game == null) return "Essa pasta não tem o ShovelKnight.exe.";

            List<Object[]> files = new ArrayList<>(); // [docId, rel, size]
            list(cr, tree, game, "", files);

            long total = 0, done = 0;
            // When a provider reports no size, that file adds 0, so done can pass total.
            for (Object[] f : files) total += (Long) f[2];

            byte[] buf = new byte[1 << 20];
            File dest = new File(tmp, "game");
            for (Object[] f : files) {
                File out = new File(dest, (String) f[1]);
                out.getParentFile().mkdirs();
                try (InputStream in = cr.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(
                                tree, (String) f[0]));
                     OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        if (p != null) p.at(done, total, (String) f[1]);
                    }
                }
            }
            return finish(ctx, dest, tmp);
        } catch (Exception e) {
            deleteTree(tmp);
            return "Erro ao copiar: " + e.getMessage();
        }
    }

    /** Confere os arquivos do jogo e troca tmp/game por filesDir/game. */
    private static String finish(Context ctx, File raw, File tmp) throws Exception {
        // Checks run in order (TOP files, data/sound.fev, then the hash) and return the first
        // failure.
        for (String f : TOP) {
            if (!new File(raw, f).isFile()) {
                deleteTree(tmp);
                return "Falta o arquivo " + f + ".";
            }
        }
        if (!new File(raw, "data/sound.fev").isFile()) {
            deleteTree(tmp);
            return "Falta a pasta data do jogo.";
        }
        if (!EXE_SHA256.equals(sha256(new File(raw, "ShovelKnight.exe")))) {
            deleteTree(tmp);
            return "Esse ShovelKnight.exe não é o da versão GOG 4.1a "
                    + "(a única que este port roda).";
        }

        File game = gameDir(ctx);
        // The old install is removed first, so a failed rename leaves no game directory and
        // installed returns false.
        deleteTree(game);
        // raw is tmp/game, so it is moved out before tmp is deleted.
        if (!raw.renameTo(game)) {
            deleteTree(tmp);
            return "Não foi possível guardar os arquivos.";
        }
        deleteTree(tmp);
        return null; // sucesso
    }

    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving the 64-character form EXE_SHA256
        // uses.
        for (byte b : md.digest()) s.append(String.format("%02x", b));
        return s.toString();
    }

    static long size(Context ctx, Uri u) {
        try (Cursor c = ctx.getContentResolver().query(
                u, new String[] { OpenableColumns.SIZE }, null, null, null)) {
            // A null column, an empty cursor or any query error falls through to 0.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {}
        return 0;
    }

    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        // Children go first because File.delete removes only empty directories; a null listing
        // means a plain file.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
