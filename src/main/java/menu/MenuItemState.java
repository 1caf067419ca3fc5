/*
 * One entry of a cascading MenuPopup: the menu it shows.
 */
package menu;

import androidx.appcompat.view.menu.MenuBuilder;

public final class MenuItemState {
    public MenuBuilder owner;
}
