package br.com.quatenor.cloud;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;

/** Cliente do Cloud Saves do Station-Z. */
public final class StationCloud {

    public static final int FOOTER_NONE = 0;   // sem Station-Z
    public static final int FOOTER_PHONE = 1;  // Station-Z respondeu, sem sync
    public static final int FOOTER_CLOUD = 2;  // logado e com sync liberado
    static final String TAG = "StationCloud";

    /**
     * Both arrays are read by the same index: an authority counts only if the package at that
     * index owns it. The array order is also the order connect tries them in.
     */
    static final String[] AUTHORITIES = {
            "com.quatenor.cloudsaves",
            "com.quatenor.testeoff.cloudsaves"
    };
    /** Mesma ordem dos authorities: é o pacote que deve responder por cada um. */
    static final String[] PACKAGES = {"com.quatenor", "com.quatenor.testeoff"};
    /** SHA-256 dos certificados de assinatura aceitos. */
    static final String[] TRUSTED_CERTS = {
            "95a844658881382b51219a345e757c24842b83d408c1bdba802436d36cdac420",
            "28c9f31d0f8df94bbfbab11fa1852f78ba7e17e021d8d7567a56bd07bab05596"};

    private StationCloud() {}

    /** Chave da sessão: authority + "session" do hello. pushed@ e ach@ usam esse valor. */
    static String session(Conn conn, Bundle hello) {
        // With no hello the key is just the authority plus ":", so every call without a hello
        // shares one key. Example: "com.quatenor.cloudsaves:" + session.
        return conn.authority + ":" + (hello != null ? hello.getString("session", "") : "");
    }

    /** Primeiro Station-Z confiável cujo provider responde. */
    static Conn connect(Context context) {
        // The first authority that is trusted and gives a client wins. Later ones are not tried.
        for (int i = 0; i < AUTHORITIES.length; i++) {
            if (!trusted(context, AUTHORITIES[i], PACKAGES[i])) continue;
            ContentProviderClient client =
                    context.getContentResolver().acquireUnstableContentProviderClient(AUTHORITIES[i]);
            if (client != null) return new Conn(client, AUTHORITIES[i]);
        }
        return null;
    }

    /** É o Station-Z mesmo? Confere o pacote dono do authority e o SHA-256
     *  do certificado de assinatura dele. */
    static boolean trusted(Context context, String authority, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            ProviderInfo pi = pm.resolveContentProvider(authority, 0);
            // Refuses an authority that another package declares, even if its name matches.
            if (pi == null || !pkg.equals(pi.packageName)) return false;
            SigningInfo si = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            // Rejects packages with several signers. With one signer the history also holds
            // rotated past certificates, and a match on any of them is enough.
            if (si == null || si.hasMultipleSigners()) return false;
            Signature[] signers = si.getSigningCertificateHistory();
            if (signers == null || signers.length == 0) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature s : signers) {
                StringBuilder sb = new StringBuilder();
                // Lowercase hex, 64 chars per certificate. TRUSTED_CERTS entries must use the same
                // form to match.
                for (byte b : digest.digest(s.toByteArray())) sb.append(String.format("%02x", b));
                for (String trusted : TRUSTED_CERTS)
                    if (trusted.contentEquals(sb)) return true;
            }
            return false;
        } catch (Exception e) {
            Log.i(TAG, "Station-Z não conferido (" + authority + "): " + e.getMessage());
            return false;
        }
    }

    /** Conexão com o provider do Station-Z. */
    static final class Conn implements AutoCloseable {
        final ContentProviderClient client;
        final String authority;

        Conn(ContentProviderClient client, String authority) {
            this.client = client;
            this.authority = authority;
        }

        Bundle call(String method, Bundle arg) throws Exception {
            // The provider may return null. Callers treat null as "no answer".
            return client.call(authority, method, null, arg);
        }

        ParcelFileDescriptor open(String path, String mode) throws Exception {
            return client.openFile(Uri.parse("content://" + authority + "/" + path), mode);
        }

        @Override public void close() { client.close(); }
    }

    // MARK: - API

    /** A decisão do servidor e os textos e artes do diálogo. */
    public static final class Check {
        public final String decision;       // "none" sem resposta
        public final String title;
        public final String body;
        public final String useCloud;
        public final String useLocal;
        /** Endereço da imagem de fundo do diálogo. */
        public final String artBackground;
        /** Endereço do logotipo do jogo. */
        public final String artLogo;

        Check(Bundle response) {
            // A null response gives decision "none" and all texts and art null.
            decision = response != null ? response.getString("decision", "none") : "none";
            title = response == null ? null : response.getString("title");
            body = response == null ? null : response.getString("body");
            useCloud = response == null ? null : response.getString("use_cloud");
            useLocal = response == null ? null : response.getString("use_local");
            artBackground = response == null ? null : response.getString("art_background");
            artLogo = response == null ? null : response.getString("art_logo");
        }
    }

    /** Só pergunta ao Station-Z o que fazer; não baixa nada. */
    public static Check check(Context context, SaveFolders saves) {
        try (Conn conn = connect(context)) {
            if (conn == null) return new Check(null);
            Bundle args = new Bundle();
            // A null hash (no local save) sends empty args, so the server decides without local
            // data.
            String hash = saves.contentHash();
            if (hash != null) {
                args.putString("local_hash", hash);
                args.putLong("local_modified", saves.lastModified());
            }
            return new Check(conn.call("check", args));
        } catch (Exception e) {
            Log.w(TAG, "check", e);
            return new Check(null);
        }
    }

    /** Baixa o save da nuvem e grava nas pastas, depois de um backup dos
     *  locais (ver {@link #lastBackup}). true = restaurado. */
    public static boolean restore(Context context, SaveFolders saves) {
        try (Conn conn = connect(context)) {
            if (conn == null) return false;
            ParcelFileDescriptor download = conn.open("download", "r");
            // Returns before the backup, so the local folders are untouched when there is nothing
            // to download.
            if (download == null) return false;
            File backup;
            try (InputStream in = new FileInputStream(download.getFileDescriptor())) {
                // The backup is taken only once the download is open, and before restoreFrom
                // overwrites the folders.
                backup = saves.backup(backupDir(context));
                saves.restoreFrom(in, context.getCacheDir());
            } finally {
                download.close();
            }
            // Written only after restoreFrom returned. If it throws, the previous last_backup
            // stays.
            prefs(context).edit().putString("last_backup", backup == null ? null : backup.getPath()).apply();
            // Avisa o Station-Z do hash do save que acabou de baixar.
            String hash = saves.contentHash();
            // The folders are already restored, so a failed notice still returns true.
            if (hash != null) try {
                Bundle restored = new Bundle();
                restored.putString("hash", hash);
                conn.call("restored", restored);
                // Registra como já entregue na sessão atual, para o próximo
                // sync não subir de volta o que acabou de baixar.
                Bundle me = conn.call("hello", new Bundle());
                prefs(context).edit().putString("pushed@" + session(conn, me), hash).apply();
            } catch (Exception e) {
                Log.w(TAG, "restored", e);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "restore", e);
            return false;
        }
    }

    /** Entrega as conquistas se mudaram e sobe o save local se mudou desde o
     *  último envio nesta sessão. */
    public static void sync(Context context) {
        SaveFolders saves = SaveFolders.fromManifest(context);
        if (saves == null) return;
        try (Conn conn = connect(context)) {
            if (conn == null) return;
            SharedPreferences prefs = prefs(context);
            Bundle me = conn.call("hello", new Bundle());
            String session = session(conn, me);

            // Conquistas só vão quando o JSON muda (hash guardado por sessão).
            String achJson = saves.achievementsJson();
            String achHash = achJson == null ? null
                    : SaveFolders.hex(SaveFolders.sha256().digest(achJson.getBytes("UTF-8")));
            // No achievements JSON means nothing is sent. Because the key is per session, a new
            // session sends the same JSON again.
            if (achHash != null && !achHash.equals(prefs.getString("ach@" + session, null))) {
                Bundle args = new Bundle();
                args.putString("json", achJson);
                conn.call("achievements", args);
                // sendIcons swallows its own errors, so the hash below is stored even if the icons
                // did not go.
                sendIcons(conn, saves);           // as imagens vão em seguida
                prefs.edit().putString("ach@" + session, achHash).apply();
            }

            // Achievements go even without login. The save upload needs both logged and can_sync.
            if (me == null || !me.getBoolean("logged") || !me.getBoolean("can_sync")) return;
            String hash = saves.contentHash();
            // Já entregue exatamente isto nesta sessão? Aí nem sobe.
            if (hash == null || hash.equals(prefs.getString("pushed@" + session, null))) return;

            // The upload stream is closed before commit, so the provider has the whole zip when it
            // gets "commit".
            try (ParcelFileDescriptor upload = conn.open("upload", "w")) {
                if (upload == null) return;
                try (OutputStream out = new FileOutputStream(upload.getFileDescriptor())) {
                    saves.zipTo(out);
                }
            }
            Bundle args = new Bundle();
            args.putString("hash", hash);
            args.putLong("modified", saves.lastModified());
            Bundle result = conn.call("commit", args);
            // pushed@ is recorded only when the provider queued the upload. Otherwise the next
            // sync uploads again.
            if (result != null && result.getBoolean("queued", false)) {
                prefs.edit().putString("pushed@" + session, hash).apply();
            }
        } catch (SecurityException e) {
            // O Station-Z recusa jogo não liberado.
            Log.i(TAG, "jogo não liberado no Station-Z (pacote ou assinatura)");
        } catch (Exception e) { Log.w(TAG, "sync", e); }
    }

    /** Entrega os ícones das conquistas. Só é chamado quando a lista das
     *  conquistas muda. */
    private static void sendIcons(Conn conn, SaveFolders saves) {
        try {
            Map<String, File> icons =
                    AchievementIcons.find(saves.achievementFiles());
            // No icons found: no file is opened and no "icons" call is made.
            if (icons.isEmpty()) return;
            try (ParcelFileDescriptor pfd = conn.open("icons", "w")) {
                if (pfd == null) return;
                try (OutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                    AchievementIcons.zipTo(icons, out);
                }
            }
            // Called after the zip stream is closed, to signal the file is complete.
            conn.call("icons", new Bundle());
        } catch (Exception e) {
            Log.i(TAG, "ícones das conquistas não entregues: " + e.getMessage());
        }
    }

    // MARK: - Rodapé

    /** Modo do rodapé: {@link #FOOTER_NONE} sem Station-Z, {@link #FOOTER_PHONE}
     *  conectado sem sync, {@link #FOOTER_CLOUD} logado e com sync liberado. */
    public static int footerMode(Context context) {
        try (Conn conn = connect(context)) {
            if (conn == null) return FOOTER_NONE;
            Bundle me = conn.call("hello", new Bundle());
            // A null hello is treated like no Station-Z.
            if (me == null) return FOOTER_NONE;
            if (me.getBoolean("logged") && me.getBoolean("can_sync")) return FOOTER_CLOUD;
            return FOOTER_PHONE;
        } catch (Exception exception) {
            return FOOTER_NONE;
        }
    }

    // MARK: - Backup

    /** Pasta dos backups: files/quatenor_cloud/backups/. */
    public static File backupDir(Context context) {
        return new File(context.getFilesDir(), "quatenor_cloud/backups");
    }

    /** O backup feito no último restore; null se não houver. */
    public static File lastBackup(Context context) {
        String path = prefs(context).getString("last_backup", null);
        return path != null ? new File(path) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("quatenor_cloud", Context.MODE_PRIVATE);
    }

}
