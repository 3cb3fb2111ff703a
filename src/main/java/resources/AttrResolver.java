package resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes of a context's theme.
 */
public final class AttrResolver {
    private AttrResolver() {
    }

    /** The attribute's value in the theme, references followed; null when the theme lacks it. */
    public static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /** The resource id the theme gives the attribute; throws naming it when the theme lacks it. */
    public static int resolveRequired(Context context, int attr, String name) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            throw new IllegalArgumentException("Attribute " + name + " is not set in the theme");
        }
        return value.resourceId;
    }

    /** The attribute's data (a colour for colour attributes) in the view's theme; throws when missing. */
    public static int resolveRequiredFromView(View view, int attr) {
        TypedValue value = resolve(view.getContext(), attr);
        if (value == null) {
            throw new IllegalArgumentException("Attribute " + view.getResources().getResourceName(attr)
                    + " is not set in the theme of " + view);
        }
        return value.data;
    }
}
