package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public class ThemeUtils {

    /** The resource id a theme attribute points to, 0 if the theme does not set it. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final
        // resource.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getActiveColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at half its alpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        // Integer halving, e.g. alpha 0xFF gives 0x7F. The red, green and blue channels are
        // unchanged.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour a theme attribute resolves to (the default colour of a colour list), 0 if unset. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[] {attr});
        int color = typedArray.getColor(0, 0);
        // The array goes back to a shared pool and must not be read after recycle.
        typedArray.recycle();
        return color;
    }
}
