/*
 * The first construction loads one font asset into two static Typeface fields, and later
 * constructions reuse them; both fields come from the same file.
 */
package com.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    public static Typeface titleTypeface;
    public static Typeface bodyTypeface;

    public FontLoader(Context context) {
        if (FontLoader.titleTypeface == null) {
            FontLoader.titleTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/poetsen.ttf");

        }
        if (FontLoader.bodyTypeface == null) {
            FontLoader.bodyTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/poetsen.ttf");

        }
    }
}
