/*
 * Builds rounded-rectangle GradientDrawable backgrounds and derives colors with a changed alpha or
 * scaled RGB channels. The int-radius builder expands one radius into eight corner values and
 * hands off to the array builder.
 */
package com.callevik.quizonline.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;

public class Drawables {

    public static Drawable roundRectDrawable(Integer fillColor, Integer strokeColor, Integer strokeWidth, int cornerRadius) {
        // GradientDrawable takes eight radii, an x and y pair for each corner, so the single
        // radius is copied into all eight slots.
        float[] cornerRadii = new float[8];
        Arrays.fill(cornerRadii, cornerRadius);
        return roundRectDrawable(fillColor, strokeColor, strokeWidth, cornerRadii);
    }

    public static Drawable roundRectDrawable(Integer fillColor, Integer strokeColor, Integer strokeWidth, float[] cornerRadii) {
        GradientDrawable outerBoundsDrawable = new GradientDrawable();
        outerBoundsDrawable.setShape(GradientDrawable.RECTANGLE);
        outerBoundsDrawable.setCornerRadii(cornerRadii);
        // A null fill leaves no color set, and the stroke needs both a color and a width, so
        // either one being null skips the border.
        if (fillColor != null) {
            outerBoundsDrawable.setColor(fillColor);
        }
        if (strokeColor != null && strokeWidth != null) {
            outerBoundsDrawable.setStroke(strokeWidth, strokeColor);
        }
        return outerBoundsDrawable;
    }

    public static int getColorWithAlpha(int color, float alpha) {
        // Rounds an alpha of 0 to 1 to the nearest 0 to 255 step: 0.5 gives 127.5 + 0.5 = 128.
        int alphaComponent = (int) (255.0f * alpha +0.5f);
        return Color.argb(alphaComponent, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getColorWithSaturation(int color, float saturation) {
        // Each channel is multiplied and capped at 255, so with a factor of 1.5 a red of 200
        // becomes 255 while 100 becomes 150. The result is always fully opaque.
        int red = (int)Math.min(Color.red(color) * saturation, 255.0f);
        int green = (int)Math.min(Color.green(color) * saturation, 255.0f);
        int blue = (int)Math.min(Color.blue(color) * saturation, 255.0f);
        return Color.argb(255, red, green, blue);
    }
}
