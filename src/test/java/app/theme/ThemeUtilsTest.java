/*
 * Robolectric tests for ThemeUtils. Attributes are resolved against the app theme, both through a
 * context and through a view. Unset attributes must give the supplied default, or an
 * IllegalArgumentException naming the attribute when there is no default. The pure colour helpers
 * for lightness, compositing, blending and alpha are checked with exact ARGB values.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.synerex.terremotiitalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
    private static Context themed() {
        // The application context is wrapped in AppTheme so theme attributes such as colorPrimary
        // resolve.
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @Test
    public void resolvesColoursFromTheAppTheme() {
        Context context = themed();
        View view = new View(context);
        int primary = context.getColor(R.color.primary_material_dark);
        assertEquals(primary, ThemeUtils.getThemeColor(context, R.attr.colorPrimary, Color.RED));
        assertEquals(primary, ThemeUtils.getViewAttr(view, R.attr.colorPrimary));
        assertEquals(primary, ThemeUtils.getViewAttrOr(view, R.attr.colorPrimary, Color.RED));
        // Returns the style resource that the attribute points to, not a colour.
        assertEquals(R.style.Widget_AppCompat_Toolbar, ThemeUtils.getThemeIdByName(context, R.attr.toolbarStyle, "toolbarStyle"));
        int accent = context.getColor(R.color.accent_material_dark);
        // Blending through a view must equal blending the two colours resolved from the theme.
        assertEquals(ThemeUtils.blendColors(primary, accent, 0.5f),
                ThemeUtils.blendViewColors(view, R.attr.colorPrimary, R.attr.colorAccent, 0.5f));
    }

    @Test
    public void unsetAttributesGiveTheDefaultOrFailNamingThem() {
        Context context = themed();
        View view = new View(context);
        // titleTextColor is a Toolbar attribute that the theme itself does not set.
        assertEquals(Color.RED, ThemeUtils.getThemeColor(context, R.attr.titleTextColor, Color.RED));
        assertEquals(Color.RED, ThemeUtils.getViewAttrOr(view, R.attr.titleTextColor, Color.RED));
        // Without a default, the lookup throws, and the message must carry the attribute name.
        try {
            ThemeUtils.getThemeIdByName(context, R.attr.titleTextColor, "titleTextColor");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("titleTextColor"));
        }
        try {
            // getViewAttr receives no name string, yet its message must still name the attribute,
            // so the name is derived from the resource id.
            ThemeUtils.getViewAttr(view, R.attr.titleTextColor);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("titleTextColor"));
        }
    }

    @Test
    public void colourHelpers() {
        assertTrue(ThemeUtils.isLight(Color.WHITE));
        assertTrue(ThemeUtils.isLight(Color.YELLOW));
        assertFalse(ThemeUtils.isLight(Color.BLUE));
        assertFalse(ThemeUtils.isLight(Color.BLACK));
        assertFalse(ThemeUtils.isLight(Color.TRANSPARENT));

        // The second colour is laid over the first. A transparent overlay leaves red, and an
        // opaque one replaces it.
        assertEquals(Color.RED, ThemeUtils.compositeOver(Color.RED, Color.TRANSPARENT));
        assertEquals(Color.BLUE, ThemeUtils.compositeOver(Color.RED, Color.BLUE));
        // Blue at alpha 0x80 (about 0.5) over red gives red 255 × 0.5 ≈ 0x7F and blue ≈ 0x80,
        // fully opaque.
        assertEquals(0xFF7F0080, ThemeUtils.compositeOver(Color.RED, 0x800000FF));
        assertEquals(0xFF7F0080, ThemeUtils.blendColors(Color.RED, Color.BLUE, 0.5f));
        // The overlay's own alpha scales the ratio. A half-transparent blue at 0.5 acts as about
        // 0.25, giving red 0xBF and blue 0x40.
        assertEquals(0xFFBF0040, ThemeUtils.blendColors(Color.RED, 0x800000FF, 0.5f));
        assertEquals(Color.RED, ThemeUtils.blendColors(Color.RED, Color.BLUE, 0f));

        // The alpha is scaled rather than replaced. 200 × 128 / 255 ≈ 100 gives 0x64, and an
        // opaque 255 gives 128, which is 0x80.
        assertEquals(0x6400FF00, ThemeUtils.withAlpha(0xC800FF00, 128));
        assertEquals(0x8000FF00, ThemeUtils.withAlpha(Color.GREEN, 128));
        assertEquals(0x0000FF00, ThemeUtils.withAlpha(Color.GREEN, 0));
    }
}
