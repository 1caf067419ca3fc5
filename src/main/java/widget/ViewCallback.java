/*
 * Hover callback of a menu's items: the pointer left an item, or entered one.
 */
package widget;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public interface ViewCallback {
    void cancelPending(MenuBuilder menu, MenuItem item);

    void scheduleSelection(MenuBuilder menu, MenuItem item);
}
