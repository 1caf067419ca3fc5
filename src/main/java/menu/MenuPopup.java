/*
 * A cascading menu popup as WrappedState's hover callback uses it: the handler that runs the
 * delayed submenu selection and the shown entries (MenuItemState), outermost first.
 */
package menu;

import android.os.Handler;

import java.util.List;

public final class MenuPopup {
    public Handler handler;
    public List items;
}
