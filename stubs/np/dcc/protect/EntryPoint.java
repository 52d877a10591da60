package np.dcc.protect;

/**
 * Stand-in for the loader of the app's protected native code, which is not part of this project.
 * The static blocks of com.save, GameActivity and LauncherActivity call stub(int); here it does
 * nothing.
 */
public final class EntryPoint {
    private EntryPoint() {}

    public static void stub(int index) {}
}
