/*
 * A text span that draws its characters on a rounded, shadowed rectangle of a given colour. The
 * text colour is chosen at construction as black or white, whichever contrasts more with that
 * colour. Layout width is the plain text width, and the background is drawn with extra padding
 * around it.
 */
package com.dalverex.nebesht.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

import androidx.core.graphics.ColorUtils;

@SuppressWarnings("JavaDoc")
public class TagSpan extends ReplacementSpan {

  private final int backgroundColor;
  private final int textColor;

  public TagSpan(int tagBackgroundColor) {
    backgroundColor = tagBackgroundColor;
    textColor = contrastColor(tagBackgroundColor);
  }

  /**
   * Weighted brightness, computed with integer division. Pure red gives 76245/1000 = 76, so white
   * text. Yellow gives 225930/1000 = 225, so black text.
   */
  public static int contrastColor(int color) {
    double y = (299 * Color.red(color) +
        587 * Color.green(color) +
        114 * Color.blue(color)) /
        1000;

    return (y >= 128) ? Color.BLACK : Color.WHITE;
  }

  @Override
  public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
    // The Paint is shared with the rest of the text layout, so its anti-alias setting is restored
    // at the end.
    boolean oldAntiAlias = paint.isAntiAlias(); // store old anti-aliasing state
    paint.setAntiAlias(true); // turn on anti-aliasing

    float width = paint.measureText(text, start, end);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    float fmHeight = fontMetrics.descent - fontMetrics.ascent;

    // fm.ascent is negative number, while fm.descent is positive
    // descent - ascent gives total height used by the font

    RectF rect = new RectF(x - 8, top - 2, x + width + 8, top + fmHeight + 2);

    paint.setColor(backgroundColor);
    int shadowColor = ColorUtils.setAlphaComponent(Color.BLACK, 200);
    // The shadow layer applies only to the background rectangle. It is cleared before the text is
    // drawn.
    paint.setShadowLayer(5, 2, 2, shadowColor);
    canvas.drawRoundRect(rect, 16, 16, paint);

    // draw text over the background
    paint.setColor(textColor);

    paint.clearShadowLayer();

    canvas.drawText(text, start, end, x, y, paint);

    // return anti-aliasing to old state
    paint.setAntiAlias(oldAntiAlias);
  }

  @Override
  public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    // Reports only the measured text width, and fm is left untouched, so the line height stays as
    // it would be for plain text.
    return Math.round(paint.measureText(text, start, end));
  }

}
