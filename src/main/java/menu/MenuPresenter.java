/*
 * Callback of a menu presenter: a menu closed, or a submenu opens.
 */
package menu;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuPresenter {
    void updateMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean openMenu(MenuBuilder menu);
}
