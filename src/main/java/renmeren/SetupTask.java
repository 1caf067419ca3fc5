package renmeren;

import app.moduleinstall.ReaderController;

import java.io.IOException;

/**
 * The app's small Runnables, by kind: 10 runs the shell command target as root; 14 copies the
 * EAC and PA certificate folders from the assets into the folder of the ReaderController target.
 */
public final class SetupTask implements Runnable {
    public final int kind;
    public final Object target;

    public SetupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 10) {
            try {
                Runtime.getRuntime().exec(new String[]{"su", "-c", (String) target}).waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        } else if (kind == 14) {
            ReaderController.copyEacFiles((ReaderController) target, true);
            ReaderController.copyEacFiles((ReaderController) target, false);
        }
    }
}
