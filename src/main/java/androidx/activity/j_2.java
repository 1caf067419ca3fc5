package androidx.activity;

import java.io.IOException;

/** The app's small Runnables, by kind: 10 runs the shell command target as root. */
public final class j_2 implements Runnable {
    public final int kind;
    public final Object target;

    public j_2(int kind, Object target) {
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
        }
    }
}
