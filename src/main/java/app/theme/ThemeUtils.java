/*
 * Static helpers that resolve theme attributes through MaterialAttributes and mix ARGB colours
 * with ColorUtils.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public abstract class ThemeUtils {
    public static int getThemeColor(Context context, int attr, int defaultValue) {
        TypedValue value = MaterialAttributes.resolve(context, attr);
        // Returns the raw data of the resolved TypedValue, or defaultValue when the attribute does
        // not resolve.
        return value != null ? value.data : defaultValue;
    }

    public static int getThemeIdByName(Context context, int attr, String name) {
        // resolveOrThrow throws when the attribute is missing; name is used in the error.
        return MaterialAttributes.resolveOrThrow(context, attr, name);
    }

    public static int getViewAttr(View view, int attr) {
        return MaterialAttributes.resolveOrThrow(view, attr);
    }

    public static int getViewAttrOr(View view, int attr, int defaultValue) {
        return getThemeColor(view.getContext(), attr, defaultValue);
    }

    public static boolean isLight(int color) {
        // 0, which is transparent black, counts as not light. Other colours count as light when
        // their relative luminance is above 0.5.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int compositeOver(int background, int overlay) {
        // ColorUtils takes the foreground first, so overlay is drawn on top of background.
        return ColorUtils.compositeColors(overlay, background);
    }

    public static int blendColors(int background, int overlay, float alpha) {
        // For example, an opaque overlay with alpha 0.4 gets alpha round(255 × 0.4) = 102 before
        // compositing.
        return compositeOver(background, ColorUtils.setAlphaComponent(overlay, Math.round(((float) Color.alpha(overlay)) * alpha)));
    }

    public static int blendViewColors(View view, int backgroundAttr, int overlayAttr, float alpha) {
        return blendColors(getViewAttr(view, backgroundAttr), getViewAttr(view, overlayAttr), alpha);
    }

    // Scales the color's alpha by alpha / 255.
    public static int withAlpha(int color, int alpha) {
        // Integer division rounds down: colour alpha 200 with alpha 128 gives 25600 / 255 = 100.
        return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
    }
}
