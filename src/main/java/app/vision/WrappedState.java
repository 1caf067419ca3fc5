/*
 * General-purpose adapter that keeps one untyped target and implements many small callback
 * interfaces by casting that target to whatever each method needs. An instance is only valid for
 * the methods that match the target it was built with; calling any other one fails with
 * ClassCastException. Depending on the target, it forwards menu events to an action-bar host or a
 * popup menu, records reader results on MainActivity, reads from a ByteBuffer, joins strings
 * around a separator, routes connection results to a service client, and turns a stored module
 * response into a task result.
 */
package app.vision;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import appcompat.ActionBarHost;

import client.ConnectionHolder;
import client.ServiceClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import fonts.FontFileEntry;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lookup.ElementFactory;
import lookup.LocationResolver;
import lookup.ResultHolder;

import menu.HoverSelectionTask;
import menu.MenuItemState;
import menu.MenuPopup;
import menu.MenuPresenter;

import renmeren.MainActivity;

import scan.ScanListener;

import typeface.compat.RankedMatcher;

import widget.ListenerHost;
import widget.ViewCallback;

public class WrappedState implements MenuPresenter, ViewCallback, ListenerHost, RankedMatcher, ResultHolder, ScanListener, Supplier, ComponentFactory, ConnectionHolder {
    /**
     * Set by the constructors or assigned directly by callers such as PreloadListener. Every
     * method casts it to its own expected type.
     */
    public Object target;

    public WrappedState(Object obj) {
        this.target = obj;
    }

    /**
     * Ignores the boolean and asks the action-bar host to refresh from the given menu state.
     */
    @Override
    public void updateMenu(MenuBuilder menuState, boolean z) {
        ((ActionBarHost) this.target).refreshMenu(menuState);
    }

    /**
     * Returns the wrapped target itself as the built object and ignores the container.
     */
    @Override
    public Object create(ComponentContainer container) {
        return this.target;
    }

    /**
     * findGroup, performAction and findItem are fixed defaults that return null or false whatever
     * the arguments.
     */
    public AccessibilityNodeInfoCompat findGroup(int id) {
        return null;
    }

    @Override
    public boolean openMenu(MenuBuilder menuState) {
        // Reaches the host's window to tell its callback that the menu opened, passing the support
        // action bar's feature id. A missing callback is skipped, and the result is true either way.
        Window.Callback callback = ((ActionBarHost) this.target).window.getCallback();
        if (callback == null) {
            return true;
        }
        callback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menuState);
        return true;
    }

    public boolean performAction(int id, int type, Bundle args) {
        return false;
    }

    public AccessibilityNodeInfoCompat findItem(int id) {
        return null;
    }

    /**
     * getRank and isCompatible read straight from the FontFileEntry argument; the target plays no
     * part.
     */
    @Override
    public int getRank(Object obj) {
        return ((FontFileEntry) obj).rank;
    }

    @Override
    public Object get() {
        return this.target;
    }

    /**
     * The value 7 gives an empty HashMap target. Any other value builds a node provider that
     * calls back into this instance, choosing the API 26 variant on SDK 26 or later.
     */
    public WrappedState(int i) {
        if (i != 7) {
            this.target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new accessibility.NodeProviderApi26(this) : new accessibility.NodeProvider(this);
        } else {
            this.target = new HashMap<>();
        }
    }

    /**
     * Removes every pending callback and message tagged with this menu state, which is the token
     * scheduleSelection posts under.
     */
    @Override
    public void cancelPending(final MenuBuilder menuState, final MenuItem menuItem) {
        ((MenuPopup) this.target).handler.removeCallbacksAndMessages(menuState);
    }

    /**
     * Each set method stores the int in lastErrorCode plus its own payload, then sets libReady to
     * true to mark a result as delivered. setEntries and setItems are identical.
     */
    public void setEntries(ArrayList arrayList, int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.pendingReads = arrayList;
        mainActivity.libReady = true;
    }

    /**
     * setErrorCode and setStatusCode record only the code. lastMrzString, pendingReads and
     * cachedBytes keep whatever they held before.
     */
    public void setErrorCode(int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.libReady = true;
    }

    /**
     * setHint, setLabel, setMessage and setSubtitle behave identically, all writing lastMrzString.
     */
    public void setHint(String str, int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.lastMrzString = str;
        mainActivity.libReady = true;
    }

    public void setItems(ArrayList arrayList, int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.pendingReads = arrayList;
        mainActivity.libReady = true;
    }

    public void setLabel(String str, int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.lastMrzString = str;
        mainActivity.libReady = true;
    }

    public void setMessage(String str, int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.lastMrzString = str;
        mainActivity.libReady = true;
    }

    /**
     * The array is stored by reference, so later writes by the caller show through.
     */
    public void setPayload(int i, byte[] bytes) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.cachedBytes = bytes;
        mainActivity.libReady = true;
    }

    public void setStatusCode(int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.libReady = true;
    }

    public void setSubtitle(String str, int i) {
        MainActivity mainActivity = (MainActivity) this.target;
        mainActivity.lastErrorCode = i;
        mainActivity.lastMrzString = str;
        mainActivity.libReady = true;
    }

    /**
     * Resolves through the target's delegate rather than using the argument directly.
     */
    @Override
    public Object getLocation(ElementFactory elementFactory) {
        return ((LocationResolver) this.target).delegate.resolve(elementFactory);
    }

    @Override
    public boolean isCompatible(Object obj) {
        return ((FontFileEntry) obj).compatible;
    }

    /**
     * Clears pending handler work, finds the popup entry owned by menuState and, if one is found,
     * posts a selection task 200 ms ahead tagged with menuState so cancelPending can remove it. The
     * task gets the entry after the match, or null when the match is last. For example, with items
     * [A, B] and menuState owning A, the task gets B.
     */
    @Override
    public void scheduleSelection(final MenuBuilder menuState, final MenuItem item) {
        Handler handler = ((MenuPopup) this.target).handler;
        // A null token removes every callback and message on the handler, not just this menu's.
        handler.removeCallbacksAndMessages(null);
        int size = ((MenuPopup) this.target).items.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                i = -1;
                break;
            } else if (menuState == ((MenuItemState) ((MenuPopup) this.target).items.get(i)).owner) {
                break;
            } else {
                i++;
            }
        }
        // An unknown menu state schedules nothing, but the clear above has already run.
        if (i == -1) {
            return;
        }
        int nextIndex = i + 1;
        MenuItemState nextItem = nextIndex < ((MenuPopup) this.target).items.size() ? (MenuItemState) ((MenuPopup) this.target).items.get(nextIndex) : null;
        HoverSelectionTask selectionTask = new HoverSelectionTask(this, nextItem, item, menuState, 0);
        long uptimeMillis = SystemClock.uptimeMillis() + 200;
        ((MenuPopup) this.target).handler.postAtTime(selectionTask, menuState, uptimeMillis);
    }

    /**
     * getInt reads four bytes in the buffer's byte order and advances the position. Masking with
     * 0xFFFFFFFF widens the value without sign extension, so an int of -1 becomes 4294967295.
     */
    public long readUnsignedInt() {
        return ((ByteBuffer) this.target).getInt() & 4294967295L;
    }

    /**
     * Moves the position forward by i, or back when i is negative. A target below zero or past the
     * limit makes Buffer.position throw IllegalArgumentException.
     */
    public void skipBytes(int i) {
        ByteBuffer buffer = (ByteBuffer) this.target;
        ((Buffer) buffer).position(buffer.position() + i);
    }

    /**
     * Wraps a collection-item info whose heading flag is always false; the selected flag is passed
     * through.
     */
    public static WrappedState obtainCollectionItem(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean selected) {
        return new WrappedState(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
    }

    /**
     * Status code 0 makes the service client request its service with its stored scopes. Any other
     * code goes to the failure callback's OnConnectionFailedListener target. When no failure
     * callback is set, the result is dropped.
     */
    @Override
    public void onConnectionResult(ConnectionResult result) {
        if (result.getErrorCode() == ConnectionResult.SUCCESS) {
            ServiceClient serviceClient = (ServiceClient) this.target;
            serviceClient.requestService(null, serviceClient.scopes);
        } else {
            WrappedState failureCallback = ((ServiceClient) this.target).failureCallback;
            if (failureCallback != null) {
                ((OnConnectionFailedListener) failureCallback.target).onConnectionFailed(result);
            }
        }
    }

    /**
     * The argument is ignored. A response held in the AtomicReference target, such as one stored
     * by ResultCallback, gives a successful task. An empty reference gives a task failed with an
     * ApiException built from Status.RESULT_INTERNAL_ERROR.
     */
    public TaskCompletionSource toTaskResult(Object obj) {
        AtomicReference atomicReference = (AtomicReference) this.target;
        TaskCompletionSource taskSource;
        if (atomicReference.get() != null) {
            ModuleInstallResponse moduleResponse = (ModuleInstallResponse) atomicReference.get();
            taskSource = new TaskCompletionSource();
            taskSource.setResult(moduleResponse);
        } else {
            ApiException exception = new ApiException(Status.RESULT_INTERNAL_ERROR);
            taskSource = new TaskCompletionSource();
            taskSource.setException(exception);
        }
        return taskSource;
    }

    /**
     * Leaves target null, so callers must assign it before using any method.
     */
    public WrappedState() {
    }

    /**
     * Appends the first element, then for each further element the separator held in target
     * followed by that element. An empty list gives an empty string. For example, [a, b, c] with
     * separator ", " gives "a, b, c".
     */
    public String joinToString(AbstractList abstractList) {
        Iterator it = abstractList.iterator();
        StringBuilder builder = new StringBuilder();
        try {
            if (it.hasNext()) {
                Object next = it.next();
                // A null element throws NullPointerException here instead of being appended as
                // "null".
                next.getClass();
                // CharSequence elements are appended as they are; anything else goes through
                // toString.
                CharSequence charSequence = next instanceof CharSequence ? (CharSequence) next : next.toString();
                while (true) {
                    ((Appendable) builder).append(charSequence);
                    if (!it.hasNext()) {
                        break;
                    }
                    // The wrapped target holds the separator string
                    ((Appendable) builder).append((String) this.target);
                    Object next2 = it.next();
                    next2.getClass();
                    charSequence = next2 instanceof CharSequence ? (CharSequence) next2 : next2.toString();
                }
            }
            return builder.toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
