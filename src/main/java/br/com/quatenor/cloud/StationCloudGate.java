package br.com.quatenor.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abre antes do jogo: pergunta ao Station-Z o que fazer com o save, mostra a
 * escolha entre nuvem e local quando o servidor pede, e só então abre a
 * Activity do jogo (meta-data GAME_ACTIVITY). Aberta com {@link #intent}, em
 * vez de abrir o jogo devolve o resultado.
 */
public class StationCloudGate extends Activity {

    /** Extra: abrir para resultado em vez de abrir o jogo. */
    public static final String EXTRA_FOR_RESULT = "br.com.quatenor.cloud.FOR_RESULT";
    /** No resultado: true se o save da nuvem foi restaurado. */
    public static final String EXTRA_RESTORED = "br.com.quatenor.cloud.RESTORED";
    /** meta-data com a Activity do jogo (nome completo ou começando com "."). */
    public static final String META_GAME_ACTIVITY = "br.com.quatenor.cloud.GAME_ACTIVITY";

    /**
     * Cancelled as soon as the dialog is going to be shown. It only bounds the check itself.
     */
    private static final long TIMEOUT_MS = 20_000; // depois disso o jogo abre de qualquer jeito

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Timeout, check result and the player's choice all end in openGame. Only the first one to set
     * this acts.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    /**
     * Written on the restore thread and read by openGame on the main thread.
     */
    private volatile boolean restored = false;

    /** Intent para abrir a Gate com startActivityForResult. */
    public static Intent intent(Context context) {
        return new Intent(context, StationCloudGate.class).putExtra(EXTRA_FOR_RESULT, true);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        final SaveFolders saves = SaveFolders.fromManifest(this);
        // No save folders, or the Gate was recreated with saved state: the check is not repeated.
        if (saves == null || saved != null) { openGame(); return; }
        // Se o check demorar, o jogo abre assim mesmo.
        main.postDelayed(this::openGame, TIMEOUT_MS);

        new Thread(() -> {
            StationCloud.Check check = StationCloud.check(StationCloudGate.this, saves);
            // Só pergunta quando o servidor manda "ask" com título.
            boolean ask = "ask".equals(check.decision) && check.title != null;
            // An array so the main-thread lambda can read the bitmaps assigned here.
            Bitmap[] art = new Bitmap[2]; // fundo, logo (só com pergunta)
            if (ask) {
                // The timeout is dropped before the art downloads, so slow art cannot cut off the
                // dialog.
                main.removeCallbacksAndMessages(null);
                art[0] = CloudChoiceDialog.download(check.artBackground);
                art[1] = CloudChoiceDialog.download(check.artLogo);
            }
            main.post(() -> {
                // The timeout may already have opened the game. The result is then ignored.
                if (done.get()) return; // o timeout já mandou pro jogo
                if (ask) ask(saves, check, art[0], art[1]);
                else {
                    if ("push".equals(check.decision)) syncInBackground(); // sobe em silêncio
                    openGame();
                }
            });
        }, "quatenor-cloud-check").start();
    }

    private void ask(SaveFolders saves, StationCloud.Check check, Bitmap background, Bitmap logo) {
        main.removeCallbacksAndMessages(null); // o jogador decidindo não vira timeout
        CloudChoiceDialog.show(this, check, background, logo, () -> {
            // CLOUD: baixa e troca os locais. Se falhar, segue com o local.
            new Thread(() -> {
                restored = StationCloud.restore(StationCloudGate.this, saves);
                if (!restored) Log.w(StationCloud.TAG, "não deu para baixar o save da nuvem; segue o do celular");
                main.post(StationCloudGate.this::openGame);
            }, "quatenor-cloud-restore").start();
        }, () -> {
            // LOCAL: sobe o do celular e abre o jogo.
            syncInBackground();
            openGame();
        });
    }

    /** Sync numa thread própria, com o contexto da aplicação. */
    private void syncInBackground() {
        // The application context keeps the sync thread from holding this Activity after finish.
        final Context app = getApplicationContext();
        new Thread(() -> StationCloud.sync(app), "quatenor-cloud-sync").start();
    }

    private void openGame() {
        if (!done.compareAndSet(false, true)) return;
        // Clears the pending timeout so it cannot fire after this call.
        main.removeCallbacksAndMessages(null);
        // Aberta para resultado: devolve se restaurou e fecha.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_FOR_RESULT, false)) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESTORED, restored));
            finish();
            // Called after finish, so closing the Gate shows no transition.
            overridePendingTransition(0, 0);
            return;
        }
        String cls = gameActivity();
        if (cls == null) {
            Log.e(StationCloud.TAG, "falta o meta-data " + META_GAME_ACTIVITY);
            finish();
            return;
        }
        Intent toGame = new Intent();
        // ".Main" becomes the package name + ".Main". Other names are used as is.
        toGame.setClassName(this, cls.startsWith(".") ? getPackageName() + cls : cls);
        Intent home = getIntent(); // extras e data seguem para o jogo
        if (home != null) {
            if (home.getExtras() != null) toGame.putExtras(home.getExtras());
            toGame.setData(home.getData());
        }
        startActivity(toGame);
        finish();
        overridePendingTransition(0, 0); // sem animação de troca
    }

    /** meta-data GAME_ACTIVITY: Activity primeiro, Application depois. */
    String gameActivity() {
        try {
            ActivityInfo activity = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // Meta-data on the Gate's own Activity overrides the Application's.
            if (activity.metaData != null
                    && activity.metaData.getString(META_GAME_ACTIVITY) != null)
                return activity.metaData.getString(META_GAME_ACTIVITY);
            Bundle app = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return app != null ? app.getString(META_GAME_ACTIVITY) : null;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }
}
