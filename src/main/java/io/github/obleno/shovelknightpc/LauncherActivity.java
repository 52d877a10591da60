/*
 * Runs the launcher menu. Each screen is a string array pushed into LauncherView; D-pad keys move
 * the selection, and the chosen label comes back through choose. A label either opens a submenu,
 * starts the game, or opens a system document picker, and each picker result returns to
 * onActivityResult under its request code. Game files are imported on a worker thread that posts
 * progress to the UI, while save import and export run inline. Every finished path rebuilds the
 * home menu with a status line.
 */
package io.github.obleno.shovelknightpc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import br.com.quatenor.cloud.StationCloudGate;

import np.dcc.protect.EntryPoint;

/**
 * Primeira tela do app: seta escolhe, A confirma.
 */
public class LauncherActivity extends Activity implements LauncherView.Host {

    /**
     * Request codes route each picker, and the cloud gate, back to its branch in onActivityResult,
     * so they must stay distinct.
     */
    private static final int REQ_GAME_DIR = 1;
    private static final int REQ_GAME_ZIP = 2;
    private static final int REQ_SAVE_DIR = 3;
    private static final int REQ_SAVE_ZIP = 4;
    private static final int REQ_EXPORT = 5;
    private static final int REQ_CLOUD = 16;

    /**
     * Labels are both display text and switch keys in choose, so each must be unique, and renaming
     * one changes dispatch.
     */
    private static final String PLAY = "JOGAR";
    private static final String REIMPORT = "TROCAR ARQUIVOS";
    private static final String IMPORT = "IMPORTAR ARQUIVOS";
    private static final String FOLDER = "PASTA DO JOGO";
    private static final String ZIP = ".ZIP DO JOGO";
    private static final String SAVE_IN = "IMPORTAR SAVES";
    private static final String SAVE_OUT = "EXPORTAR SAVES";
    private static final String SAVE_FOLDER = "PASTA DE SAVES";
    private static final String SAVE_ZIP = ".ZIP DE SAVES";
    private static final String BACK = "VOLTAR";

    private LauncherView view;
    /**
     * Set during a game import or the game launch, and checked by choose, play and onKeyDown; only
     * the import worker's final UI callback clears it.
     */
    private boolean busy;

    static {
        EntryPoint.stub(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new LauncherView(this, this);
        setContentView(view);
        home("");
    }

    /**
     * Hides the system bars. It is reapplied after every picker result and whenever focus returns.
     */
    private void immersive() {
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private void home(String status) {
        boolean installed = Importer.installed(this);
        // When installed, the menu is PLAY, SAVE_IN and REIMPORT, with SAVE_OUT added only when
        // Saves.any reports saves to export. Otherwise IMPORT is the only entry.
        view.items = installed
                ? (Saves.any(this) ? new String[]{PLAY, SAVE_IN, SAVE_OUT, REIMPORT}
                        : new String[]{PLAY, SAVE_IN, REIMPORT})
                : new String[]{IMPORT};
        view.digging = !installed;
        view.selected = 0;
        view.progress = -1f;
        view.status = status;
        view.note = installed ? "" : "A PASTA DO JOGO OU UM .ZIP DELA";
        view.loadLogo(this);
        view.invalidate();
    }

    /**
     * Swaps only the item list and note; status, logo and progress keep their current values, and
     * the selection resets to the first entry.
     */
    private void menu(String[] items, String note) {
        view.items = items;
        view.selected = 0;
        view.note = note;
        view.invalidate();
    }

    @Override
    public void choose(String item) {
        if (busy) return;
        switch (item) {
            case PLAY:
                play();
                break;
            case IMPORT:
            case REIMPORT:
                menu(new String[]{FOLDER, ZIP, BACK}, "SUA COPIA GOG 4.1A");
                break;
            case FOLDER:
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME_DIR);
                break;
            case ZIP:
                pickZip(REQ_GAME_ZIP);
                break;
            case SAVE_IN:
                menu(new String[]{SAVE_FOLDER, SAVE_ZIP, BACK}, "OS SAVES ATUAIS FICAM NUM BACKUP");
                break;
            case SAVE_FOLDER:
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_SAVE_DIR);
                break;
            case SAVE_ZIP:
                pickZip(REQ_SAVE_ZIP);
                break;
            case SAVE_OUT: {
                // O usuario escolhe onde gravar o .zip dos saves.
                Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                it.setType("application/zip");
                it.putExtra(Intent.EXTRA_TITLE, "ShovelKnight-saves.zip");
                startActivityForResult(it, REQ_EXPORT);
                break;
            }
            case BACK:
                home("");
                break;
        }
    }

    /** Abre o gate da StationCloud; se ele nao abrir, roda o jogo direto.
     *  Qualquer resultado do gate destrava o jogo. */
    private void play() {
        // The flag is set before the gate starts, so a repeated confirm press cannot open the gate
        // twice.
        if (busy) return;
        busy = true;
        try {
            startActivityForResult(StationCloudGate.intent(this), REQ_CLOUD);
        } catch (RuntimeException noCloud) {
            launchGame();
        }
    }

    private void launchGame() {
        startActivity(new Intent(this, GameActivity.class));
        // Finishing removes the launcher, so leaving the game does not return to this menu.
        finish();
    }

    private void pickZip(int req) {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type plus EXTRA_MIME_TYPES limits the picker to the listed types;
        // octet-stream also admits zips that a provider labels generically.
        it.setType("*/*");
        it.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
        startActivityForResult(it, req);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Checked before the result code and data, so a cancelled gate with null data still
        // launches the game.
        if (req == REQ_CLOUD) { launchGame(); return; }
        immersive();
        // A cancelled picker, or one that returned no Uri, just goes back home without a status.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            home("");
            return;
        }
        Uri uri = data.getData();
        if (req == REQ_GAME_DIR || req == REQ_GAME_ZIP) {
            busy = true;
            // An empty item list makes onKeyDown defer to the system, and digging shows the import
            // screen.
            view.items = new String[0];
            view.digging = true;
            view.progress = 0f;
            view.status = "";
            view.note = "";
            view.invalidate();
            new Thread(() -> {
                Importer.Progress p = (done, total, label) -> runOnUiThread(() -> {
                    // For example, done 5 of total 10 gives 0.5. The ratio is capped at 1, and a
                    // zero total shows 0.
                    view.progress = total > 0 ? Math.min(1f, done / (float) total) : 0f;
                    // A 40-character label becomes "..." plus its last 27 characters, which is 30
                    // characters in total.
                    view.note = label.length() > 30 ? "..." + label.substring(label.length() - 27) : label;
                });
                String err = req == REQ_GAME_DIR
                        ? Importer.fromFolder(this, uri, p)
                        : Importer.fromZip(this, uri, p);
                runOnUiThread(() -> {
                    busy = false;
                    // A null error means success. Any error text is shown in upper case, like the
                    // other menu strings.
                    home(err == null ? "PRONTO! APERTE JOGAR" : err.toUpperCase());
                });
            }).start();
        } else if (req == REQ_SAVE_DIR || req == REQ_SAVE_ZIP) {
            // Save import runs on the UI thread with no progress display and without setting busy.
            String err = req == REQ_SAVE_DIR
                    ? Saves.importFolder(this, uri)
                    : Saves.importZip(this, uri);
            home(err == null ? "SAVES IMPORTADOS" : err.toUpperCase());
        } else if (req == REQ_EXPORT) {
            // Grava o .zip no endereco que o usuario escolheu no picker.
            String err = Saves.export(this, uri);
            home(err == null ? "SAVES EXPORTADOS" : err.toUpperCase());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (busy) return true;
        int n = view.items.length;
        // With no items, keys go to the default handling.
        if (n == 0) return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            view.selected = (view.selected + 1) % n;
            view.invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Adding n before subtracting keeps the index non-negative: with n = 3, pressing up
            // from 0 gives (0 + 2) % 3 = 2.
            view.selected = (view.selected + n - 1) % n;
            view.invalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            choose(view.items[view.selected]);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Bars are hidden again only when focus is gained, not when it is lost.
        if (has) immersive();
    }
}
