package util;

import android.annotation.SuppressLint;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

public final class MenuUtils {

    private MenuUtils() {}

    /**
     * Shows the items' icons in the overflow menu too.
     */
    @SuppressLint("RestrictedApi")
    public static void setupMenu(Menu menu) {
        if (menu instanceof MenuBuilder)
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
    }
}
