/*
 * A view that keeps a set of graphics and the preview size behind one lock object. clearGraphics
 * empties the set under that lock and then requests a redraw. onDraw takes the same lock, so a
 * draw never sees the set half cleared.
 */
package rd.palib.mlkit.other;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;

public class GraphicOverlay extends View {
    public int previewHeight;
    public int previewWidth;
    public final HashSet graphics = new HashSet();
    /**
     * Shared by onDraw and clearGraphics, and any code that changes graphics has to hold it as
     * well.
     */
    public final Object lock = new Object();

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized(this.lock) {
            if (this.previewWidth != 0 && this.previewHeight != 0) {
                this.getWidth();
                this.getHeight();
            }

            // Stored entries cannot be drawn; any entry makes drawing fail
            Iterator iterator = this.graphics.iterator();
            if (iterator.hasNext()) {
                if (iterator.next() == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
        }

    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void clearGraphics() {
        synchronized(this.lock) {
            this.graphics.clear();
        }

        // postInvalidate may be called off the UI thread, and here it runs only after the lock has
        // been released.
        this.postInvalidate();
    }
}
