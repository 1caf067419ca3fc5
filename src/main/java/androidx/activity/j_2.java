/*
 * The app's merged Runnable; kind picks the job. Kind 14 copies the EAC and PA certificate folders
 * from the assets into the ReaderController's folder (MainActivity.initialize posts it).
 */
package androidx.activity;

import app.moduleinstall.ReaderController;

public final class j_2 implements Runnable {
    public final int kind;
    public final Object arg;

    public j_2(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 14) {
            ReaderController.copyEacFiles((ReaderController) arg, true);
            ReaderController.copyEacFiles((ReaderController) arg, false);
        }
    }
}
