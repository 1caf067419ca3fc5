/*
 * An activity's action-bar host as WrappedState's menu presenter callback sees it: its window and
 * the refresh that follows a closed menu.
 */
package appcompat;

import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

public abstract class ActionBarHost {
    public Window window;

    public abstract void refreshMenu(MenuBuilder menu);
}
