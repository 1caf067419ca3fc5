/*
 * What MultiReceiver kind 1 hands a broadcast to.
 */
package receiver;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
