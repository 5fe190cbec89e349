/*
 * Resolves colors and background images for screens from a static theme and from per-category
 * branding views, and builds drawables for framed buttons, focus borders and progress bars.
 * setTheme installs the theme that resolveColor, applyMasterBackground, getSkipDuration and
 * registerViews read, so branded values only appear after it has run. applyBranding picks a
 * background for a category and page kind, then caches primary and secondary text colors in a
 * static map that getBrandedColor reads later. Branded values are strings: a leading '#' marks a
 * literal color, and any other value is treated as an image name that is turned into a URL and
 * loaded through ImageLoader.
 */
package com.zenritec.rave.ife.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.PageDescriptor;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.model.BrandingView;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.Detail;
import com.zenritec.rave.ife.model.SubviewItem;
import com.zenritec.rave.ife.model.ThemeModel;
import com.zenritec.rave.ife.model.ViewModel;
import com.zenritec.rave.ife.util.OrientationUtils;
import com.zenritec.rave.ife.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class BrandingHelper {

    /**
     * Maps a color token key to a raw, unparsed color string; only cacheTextColor writes to it,
     * and only under the primary and secondary text keys. Being static, entries outlive a screen
     * and stay until overwritten or removed.
     */
    private static Map<String, String> brandedColors = new HashMap<>();

    /**
     * Set by setTheme and reset by clearTheme; every reader checks both this and its mappings for
     * null before use.
     */
    private static ThemeModel theme;

    /**
     * Integer.MIN_VALUE is the sentinel for a null context or an UNKNOWN token. A theme mapping
     * for the token's key wins over the token's color resource, and a mapping that fails to parse
     * gives 0 (fully transparent) instead of falling back to the resource.
     */
    public static int resolveColor(Context context, ColorToken token) {
        if (context == null || token == ColorToken.UNKNOWN) {
            return Integer.MIN_VALUE;
        }

        if (theme != null && theme.mappings != null && theme.mappings.containsKey(token.getKey())) {
            String rawColor = theme.mappings.get(token.getKey());
            try {
                return Color.parseColor(rawColor);
            } catch (Exception e) {
                Logger.warn("Cannot parse branded color for key: %s, original string: %s", token.getKey(), rawColor);
                return 0;
            }
        }
        return ResourcesCompat.getColor(context.getResources(), token.getColorRes(), null);
    }

    /**
     * Unlike resolveColor, this reads only the text colors cached by applyBranding and has no
     * resource fallback: disabled branding, a missing key and an unparsable string all give 0.
     */
    public static int getBrandedColor(ColorToken token) {
        if (token == ColorToken.UNKNOWN) {
            return Integer.MIN_VALUE;
        }
        if (!App.getAppState().isBrandingDisabled() && brandedColors.containsKey(token.getKey())) {
            String rawColor = brandedColors.get(token.getKey());
            try {
                return Color.parseColor(rawColor);
            } catch (Exception e) {
                Logger.warn("Cannot parse branded color for key: %s, original string: %s", token.getKey(), rawColor);
            }
        }
        return 0;
    }

    /**
     * frame always draws the 3 px border. The state list adds a fill at alpha 127 of 255 (about 50%)
     * only while focused.
     */
    public static Drawable createStrokeDrawable(int color) {

        // Eight zeros give an x and y radius of 0 to each of the four corners, so the corners are
        // square.
        float[] radii = {0,0,0,0,0,0,0,0};
        int strokeWidth = 3;

        GradientDrawable frame = new GradientDrawable();
        frame.setShape(GradientDrawable.RECTANGLE);
        frame.setCornerRadii(radii);
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(strokeWidth, color);

        GradientDrawable focusedFill = new GradientDrawable();
        focusedFill.setShape(GradientDrawable.RECTANGLE);
        focusedFill.setCornerRadii(radii);
        focusedFill.setColor(color);
        focusedFill.setAlpha(127);
        focusedFill.setStroke(strokeWidth, Color.TRANSPARENT);

        StateListDrawable focusStates = new StateListDrawable();
        focusStates.addState(new int[] { android.R.attr.state_focused }, focusedFill);
        // The empty state set matches every state, and StateListDrawable picks the first matching
        // entry, so this entry must come after the focused one or the fill would never show.
        focusStates.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));

        // Layers draw in array order, so the half-transparent focus fill is painted over the
        // border.
        return new LayerDrawable(new Drawable[] { frame, focusStates });
    }

    /**
     * Uses the same 3 px stroke as createStrokeDrawable, but with a solid fill and every corner
     * rounded to the ra_button_bg_corner dimension.
     */
    public static Drawable createRoundedDrawable(Resources resources, int brandedButtonColor, int brandedButtonFrameColor) {
        int radius = resources.getDimensionPixelSize(R.dimen.ra_button_bg_corner);
        float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(radii);
        drawable.setColor(brandedButtonColor);
        drawable.setStroke(3, brandedButtonFrameColor);

        return drawable;
    }

    /**
     * Replaces the three layers of the ra_primary_progress_bar resource with flat colors from
     * resolveColor. Returns null if the resource cannot be loaded.
     */
    public static LayerDrawable createProgressDrawable(Context context) {
        int primaryColor = resolveColor(context, ColorToken.PROGRESS_BACKGROUND);
        int secondaryColor = resolveColor(context, ColorToken.PROGRESS_INDICATOR);

        LayerDrawable baseDrawable = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.ra_primary_progress_bar, null);
        if (baseDrawable != null) {
            // mutate gives this instance its own state, so swapping layers does not alter other
            // drawables loaded from the same resource.
            baseDrawable = (LayerDrawable) baseDrawable.mutate();

            Drawable primary = new ColorDrawable(primaryColor);
            // A separate instance in the same color is needed because each layer sets its own
            // bounds and level on its drawable.
            Drawable primary2 = new ColorDrawable(primaryColor);
            Drawable secondary = new ColorDrawable(secondaryColor);

            // Here we wrap the secondary color with ClipDrawable.
            ClipDrawable progress = new ClipDrawable(secondary, Gravity.START, ClipDrawable.HORIZONTAL);
            // A ClipDrawable shows a share of its child set by its level (0 to 10000), which the
            // progress bar sets from its values, growing from the start edge. The secondary
            // progress uses the background color, so it cannot be told apart from the background
            // layer.
            ClipDrawable secondaryProgress = new ClipDrawable(primary2, Gravity.START, ClipDrawable.HORIZONTAL);
            baseDrawable.setDrawableByLayerId(android.R.id.background, primary);
            baseDrawable.setDrawableByLayerId(android.R.id.progress, progress);
            baseDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, secondaryProgress);
        }

        return baseDrawable;
    }

    /**
     * Finds the first PageDescriptor whose page name equals the category type's page name and
     * returns the app state's branding view for that descriptor's category. Returns null for a
     * null category or when no descriptor matches.
     */
    public static BrandingView findBrandingView(Category category) {
        if (category == null) {
            return null;
        }

        for (PageDescriptor pageDescriptor : PageDescriptor.values()) {
            if (category.getType().getPageName().equals(pageDescriptor.getPageName())) {
                return App.getAppState().getBrandingView(pageDescriptor.getCategory());
            }
        }
        return null;
    }

    /**
     * Null and '#' colors pass through unchanged; any other value is a file name under the
     * configured branding folder, e.g. "bg.jpg" becomes the folder URL + "branding/" + the current
     * orientation name + "/bg.jpg", so each orientation has its own files.
     */
    private static String toBrandingUrl(String url) {
        return url == null || isHexColor(url)
                ? url
                : App.getAppState().getConfiguration().getBrandingFolderUrl() + "branding/" + OrientationUtils.getOrientationName() + "/" + url;
    }

    /**
     * Null views are ignored. Order: a '#' theme color, then a theme image resolved by the
     * configuration, then the bundled ra_background_drawable. The bundled drawable is used only
     * when the theme has no master.background entry, so an entry whose image URL resolves to null
     * leaves the view as it is.
     */
    public static void applyMasterBackground(ImageView imageView) {
        String brandedBackground = null;
        Drawable defaultBackground = null;
        // Integer.MIN_VALUE marks that no theme color was found.
        int brandedColor = Integer.MIN_VALUE;

        if (imageView != null) {

            if (theme != null && theme.mappings != null && theme.mappings.containsKey("master.background")) {
                String source = theme.mappings.get("master.background");
                if (source.startsWith("#")) {
                    brandedColor = Color.parseColor(source);
                } else if (App.getAppState().getConfiguration() != null && App.getAppState().getConfiguration().getBrandingImageUrl(source) != null) {
                    brandedBackground = App.getAppState().getConfiguration().getBrandingImageUrl(source);
                }
            } else {
                defaultBackground = ResourcesCompat.getDrawable(imageView.getContext().getResources(), R.drawable.ra_background_drawable, null);
            }

            if (brandedColor != Integer.MIN_VALUE) {
                imageView.setImageDrawable(new ColorDrawable(brandedColor));
            } else if (!TextUtils.isEmpty(brandedBackground)) {
                ImageLoader.loadCroppedImage(imageView, brandedBackground);
            } else if (defaultBackground != null) {
                imageView.setImageDrawable(defaultBackground);
            }
        }
    }

    /**
     * Background order for a details page: with no subview, the branding view's detail background;
     * with a subview, its detail background and then its own master background. Otherwise the
     * branding view's master background is kept, and the branding view's detail is ignored
     * whenever a subview exists.
     */
    private static void applyDetailBackground(ImageView backgroundView, BrandingView brandingView, Detail detail, SubviewItem subviewItem) {
        String backgroundUrl = brandingView.masterBackground;

        if (subviewItem == null && detail != null && detail.background != null) {
            backgroundUrl = detail.background;
        } else if (subviewItem != null && subviewItem.detail != null && subviewItem.detail.background != null) {
            backgroundUrl = subviewItem.detail.background;
        } else if (subviewItem != null && subviewItem.masterBackground != null) {
            backgroundUrl = subviewItem.masterBackground;
        }

        applyBackgroundUrl(backgroundView, backgroundUrl);
    }

    /**
     * List pages let the subview's master background override the branding view's; detail
     * backgrounds are not read.
     */
    private static void applyItemBackground(ImageView backgroundView, BrandingView brandingView, SubviewItem subviewItem) {
        if (subviewItem != null && subviewItem.masterBackground != null) {
            applyBackgroundUrl(backgroundView, subviewItem.masterBackground);
        } else {
            applyBackgroundUrl(backgroundView, brandingView.masterBackground);
        }
    }
    /**
     * Without a branding view for the category, only the theme's master background is applied and
     * the cached text colors keep their previous values. Otherwise the subview keyed by
     * category.view is looked up, possibly null, and background and both text colors are resolved
     * with detail-page or list-page order.
     */
    public static void applyBranding(ImageView backgroundView, Category category, boolean detailsPage) {
        BrandingView mainBrandingView = findBrandingView(category);
        if (mainBrandingView == null) {
            applyMasterBackground(backgroundView);
        } else {
            SubviewItem subview = mainBrandingView.subviewItems.get(category.view);
            if (detailsPage) {
                Detail detail = mainBrandingView.detail;
                applyDetailBackground(backgroundView, mainBrandingView, detail, subview);
                applyTextColor(mainBrandingView, detail, subview, ColorToken.PRIMARY_TEXT);
                applyTextColor(mainBrandingView, detail, subview, ColorToken.SECONDARY_TEXT);
            } else {
                applyItemBackground(backgroundView, mainBrandingView, subview);
                applyItemTextColor(mainBrandingView, subview, ColorToken.PRIMARY_TEXT);
                applyItemTextColor(mainBrandingView, subview, ColorToken.SECONDARY_TEXT);
            }
        }
    }

    /**
     * A null URL or disabled branding falls back to the theme's master background. A '#' value is
     * shown as the view's background color; any other value is loaded as a center-cropped image.
     */
    private static void applyBackgroundUrl(ImageView backgroundView, String backgroundUrl) {
        String brandingUrl = toBrandingUrl(backgroundUrl);
        if (brandingUrl == null || App.getAppState().isBrandingDisabled()) {
            applyMasterBackground(backgroundView);
        } else if (isHexColor(brandingUrl)) {
            // The image is cleared first because an image loaded earlier into this view would
            // cover the background color.
            backgroundView.setImageResource(android.R.color.transparent);
            backgroundView.setBackgroundColor(Color.parseColor(brandingUrl));
        } else {
            ImageLoader.loadCroppedImage(backgroundView, brandingUrl);
        }
    }

    /**
     * Follows the same order as applyDetailBackground: the branding view's color, overridden by
     * the detail's when there is no subview, or else by the subview's detail color and then the
     * subview's own color. The result may be null; cacheTextColor handles that case.
     */
    private static void applyTextColor(BrandingView brandingView, Detail detail,SubviewItem subviewItem,ColorToken colorToken) {
        // Any token other than PRIMARY_TEXT is cached under the secondary text key.
        Boolean primaryText = colorToken.name().equals(ColorToken.PRIMARY_TEXT.name());
        String color = brandingView.getTextColor(colorToken);
        if (subviewItem == null) {
            if (detail != null && detail.getTextColor(colorToken) != null) color = detail.getTextColor(colorToken);
        } else {
            if (subviewItem.detail != null && subviewItem.detail.getTextColor(colorToken) != null) {
                color = subviewItem.detail.getTextColor(colorToken);
            } else if (subviewItem.getTextColor(colorToken) != null) {
                    color = subviewItem.getTextColor(colorToken);
            }

        }
        cacheTextColor(color, primaryText);
    }

    /**
     * List pages use the subview's text color when set, else the branding view's; detail colors
     * are not read.
     */
    private static void applyItemTextColor(BrandingView brandingView, SubviewItem subviewItem, ColorToken colorToken) {
        Boolean primaryText = colorToken.name().equals(ColorToken.PRIMARY_TEXT.name());
        if(subviewItem!=null && subviewItem.getTextColor(colorToken)!=null)
            cacheTextColor(subviewItem.getTextColor(colorToken), primaryText);
        else
            cacheTextColor(brandingView.getTextColor(colorToken), primaryText);

    }

    /**
     * Only stores the theme; cached text colors are untouched, and its views reach app state only
     * through registerViews.
     */
    public static void setTheme(ThemeModel theme) {
        BrandingHelper.theme = theme;
    }

    /**
     * A null color falls back to the theme mapping for the same key. Without a theme or its
     * mappings, the cached color for that key is dropped.
     */
    private static void cacheTextColor(String color,Boolean primaryText){
        // Colors are stored raw, so an invalid string is only caught when getBrandedColor parses
        // it.
        if(color!=null)
            if (primaryText) {
                brandedColors.put(ColorToken.PRIMARY_TEXT.getKey(), color);
            } else {
                brandedColors.put(ColorToken.SECONDARY_TEXT.getKey(), color);
            }
        else if(theme == null || theme.mappings == null)
            brandedColors.remove(primaryText ? ColorToken.PRIMARY_TEXT.getKey() : ColorToken.SECONDARY_TEXT.getKey());
        else if(primaryText)
            brandedColors.put(ColorToken.PRIMARY_TEXT.getKey(), theme.mappings.get(ColorToken.PRIMARY_TEXT.getKey()));
        else
            brandedColors.put(ColorToken.SECONDARY_TEXT.getKey(), theme.mappings.get(ColorToken.SECONDARY_TEXT.getKey()));
    }

    public static boolean isThemeSet() {
        return theme != null;
    }

    /**
     * Reads duration.advertisement.skip from the theme as an integer, defaulting to 5 without a
     * theme, mappings or that key.
     */
    public static int getSkipDuration() {
        if (theme != null && theme.mappings != null && theme.mappings.containsKey("duration.advertisement.skip")) {
            return Integer.parseInt(theme.mappings.get("duration.advertisement.skip"));
        }
        return 5;
    }

    /**
     * Any string starting with '#' counts as a color; the characters after it are not checked
     * here.
     */
    private static boolean isHexColor(String string) {
        return string != null && string.startsWith("#");
    }

    /**
     * Leaves brandedColors and views already registered in app state as they are.
     */
    public static void clearTheme() {
        theme = null;
    }

    /**
     * Hands each named view model in the theme to the app state; does nothing without a theme or
     * with no views.
     */
    public static void registerViews() {
        if (theme != null && theme.views != null && theme.views.size() > 0) {
            for (Map.Entry<String, ViewModel> entry : theme.views.entrySet()) {
                App.getAppState().applyBranding(entry.getKey(), entry.getValue());
            }
        }
    }

}
