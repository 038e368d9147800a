/*
 * Holds the app's color palette and small helpers for views built in code: converting dp to
 * pixels, making rounded solid backgrounds, and styling buttons and status chips. Every size a
 * helper applies goes through dp, so padding, margins and corner radii scale with the density of
 * the given context.
 */
package kr.solbetix.mobile.designsystem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class HermesDesign {
    public static final int BACKGROUND = Color.rgb(9, 15, 28);
    public static final int SURFACE = Color.rgb(20, 30, 49);
    public static final int SURFACE_HIGH = Color.rgb(30, 43, 66);
    public static final int PRIMARY = Color.rgb(77, 109, 246);
    public static final int TEXT_PRIMARY = Color.rgb(245, 247, 255);
    public static final int TEXT_SECONDARY = Color.rgb(166, 177, 201);
    public static final int SUCCESS = Color.rgb(55, 197, 141);

    private HermesDesign() {
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel; at density 2.75, 13 dp
     * becomes 35.75 and rounds to 36 px.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable background(int color, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The float radius is rounded to whole dp before conversion, so 14.4 becomes 14 dp, which
        // is then turned into pixels for the corner radius.
        drawable.setCornerRadius(dp(context, Math.round(radiusDp)));
        return drawable;
    }

    public static void styleButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextColor(TEXT_PRIMARY);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Primary buttons get the accent fill and the others get the raised surface color, both
        // with 14 dp corners.
        button.setBackground(background(primary ? PRIMARY : SURFACE_HIGH, 14, button.getContext()));
        button.setPadding(dp(button.getContext(), 16), dp(button.getContext(), 13),
                dp(button.getContext(), 16), dp(button.getContext(), 13));
    }

    public static TextView statusChip(Context context, String label) {
        TextView chip = new TextView(context);
        chip.setText(label);
        chip.setTextColor(SUCCESS);
        chip.setTextSize(13);
        chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        chip.setPadding(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7));
        chip.setBackground(background(Color.rgb(22, 57, 53), 16, context));
        return chip;
    }

    public static void spaceBelow(View view, int dp) {
        // Existing margin params are reused so their other margins survive; a view with no params
        // or non-margin params gets fresh full-width, wrap-content params, which replace its
        // previous width and height.
        ViewGroup.MarginLayoutParams params = view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) view.getLayoutParams()
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(view.getContext(), dp);
        // Setting the params back is what makes the new bottom margin take effect through a new
        // layout pass.
        view.setLayoutParams(params);
    }
}
