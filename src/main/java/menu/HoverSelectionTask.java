/*
 * The delayed hover selection WrappedState.scheduleSelection posts: it closes the menu of the
 * entry after the hovered one, then opens the hovered item's submenu, if it has one.
 */
package menu;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import app.vision.WrappedState;

public final class HoverSelectionTask implements Runnable {
    private final MenuItemState next;
    private final MenuItem item;
    private final MenuBuilder menu;

    public HoverSelectionTask(WrappedState popup, MenuItemState next, MenuItem item, MenuBuilder menu, int kind) {
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (next != null) {
            next.owner.close(false);
        }
        if (item.isEnabled() && item.hasSubMenu()) {
            menu.performItemAction(item, 0);
        }
    }
}
