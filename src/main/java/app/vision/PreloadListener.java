/*
 * Listener kept in two shared instances. As a failure listener it logs model preload errors; as a
 * ComponentFactory it builds a component registry whose target is a HashMap.
 */
package app.vision;

import android.util.Log;

import client.MobileVisionLogger;

import com.google.android.gms.tasks.OnFailureListener;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import passport.TextBuilder;

public final class PreloadListener implements OnFailureListener, ComponentFactory {
    public static final PreloadListener FAILURE_LISTENER = new PreloadListener();
    public static final PreloadListener INSTANCE_TASK = new PreloadListener();

    @Override
    public void onFailure(Exception exc) {
        MobileVisionLogger logger = MobileVisionLogger.MOBILE_VISION_BASE;
        // The isLoggable check means nothing is built or written when error logging is off for the
        // tag held by logger.
        if (Log.isLoggable(logger.tag, Log.ERROR)) {
            String prefix = logger.filter;
            // A non-null filter is put in front of the fixed message; without one, the message is
            // logged alone.
            Log.e("MobileVisionBase", prefix != null ? prefix.concat("Error preloading model resource") : "Error preloading model resource", exc);
        }
    }

    @Override
    public Object create(ComponentContainer container) {
        // With no Registration components, the result is a WrappedState around an empty map.
        Set entries = container.setOf(MultiFlavorDetectorCreator.Registration.class);
        WrappedState registry = new WrappedState();
        registry.target = new HashMap<>();
        new HashMap<>();
        Iterator iterator = entries.iterator();
        if (iterator.hasNext()) {
            TextBuilder.requireInstance(iterator.next());
            throw null;
        }
        return registry;
    }
}
