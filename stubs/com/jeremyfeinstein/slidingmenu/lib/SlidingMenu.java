// Stand-in for the SlidingMenu library class (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no
// registry serves. MainActivity keeps a field of this type that is never set and calls only isMenuShowing()
// and showContent(boolean).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private boolean menuShowing = false;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Whether the menu is showing. */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Shows the content (hides the menu). */
    public void showContent(boolean animate) {
        menuShowing = false;
    }
}
