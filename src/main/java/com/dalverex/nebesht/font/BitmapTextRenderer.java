/*
 * Draws a list of text lines into a new ARGB bitmap, with an optional caption above them,
 * separator lines, red layout guides, a watermark icon and link text near the bottom left, and a
 * rounded frame. setProperties must succeed first: it stores every style value, gets the typeface
 * through FontCache, and calls initPaint to build the paint and canvas that each render reuses.
 * render sends lists whose alignments run 0,1,0,1… to renderAligned, which places and justifies
 * words itself in columns chosen by layoutStyle. It sends every other list to renderWrapped, which
 * lets StaticLayout wrap each line. Both first set maxLineWidth, derive the bitmap size and
 * horizontal placement from it, then draw background, guides, caption, text, watermark and frame
 * in that order.
 */
package com.dalverex.nebesht.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.graphics.ColorUtils;

import com.dalverex.nebesht.R;

import java.util.ArrayList;
import java.util.List;

import static android.text.Layout.Alignment.ALIGN_CENTER;
import static android.text.Layout.Alignment.ALIGN_NORMAL;
import static android.text.Layout.Alignment.ALIGN_OPPOSITE;

public class BitmapTextRenderer {

    private Typeface typeface;
    private Paint paint;
    private Canvas canvas;
    private float textSize;
    private boolean bold;
    private int textColor, backgroundColor;
    private int marginTop, marginLeft, marginBottom, marginRight;
    /**
     * Values 3 and 4 make the bitmap 2.2 times maxLineWidth wide and put alignment 0 lines in a
     * right column and alignment 1 lines in a left one. Value 2 uses 1.6 times, and any other
     * value uses 1.1 times with every line centred. Only 4 lets a 0/1 pair share a baseline, and
     * renderWrapped ignores this field.
     */
    private int layoutStyle; // 1,2,3,4
    /**
     * 1 fills, 2 draws outlines only, and 3 fills and takes the stroke width when hasStroke is
     * set; initPaint applies these.
     */
    private int textStyle; // 1,2,3
    /**
     * Count of spaces appended after every word, both when measuring and when advancing between
     * drawn words.
     */
    private int spaceCount;
    /**
     * Multiplier on the line height for row advances and on StaticLayout spacing; lineGap adds
     * extra pixels once per pair in renderAligned and once per line in renderWrapped.
     */
    private float lineSpacing;
    private float lineGap;
    private boolean hasStroke;
    private float strokeWidth;
    private int strokeColor;
    private boolean hasShadow;
    private float shadowRadius, shadowDx, shadowDy;
    private int shadowColor;
    private boolean hasSecondary;
    private float secondarySize;
    private int secondaryColor;
    private boolean hasFrame;
    private float frameWidth, frameInset, frameRadius;
    private int frameColor;
    private boolean hasBorder;
    private float borderWidth;
    private int borderColor;

    /**
     * Width of the longest line, measured anew by each render.
     */
    private float maxLineWidth;
    /**
     * Source of the font lookups and of the icon resource and link string used by the watermark.
     */
    private final Context context;

    public BitmapTextRenderer(Context context) {
        this.context = context;
    }

    /**
     * Lays the text out as centred paragraphs wrapped to maxWidth at the current text size and
     * lineSpacing, without font padding, and returns the height rounded up. renderWrapped reserves
     * each line's vertical space with it. Below API 23 the width comes from maxLineWidth minus
     * one, not from the argument.
     */
    private float measureHeight(String text, float maxWidth) {
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setTextSize(textSize);
        StaticLayout staticLayout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, (int) maxWidth)
                    .setAlignment(ALIGN_CENTER)
                    .setLineSpacing(0, lineSpacing)
                    .setIncludePad(false)
                    .build();
        } else {
            staticLayout = new StaticLayout(text, textPaint, (int) (maxLineWidth - 1), ALIGN_CENTER, lineSpacing, 0, false);
        }
        return (int) Math.ceil(staticLayout.getHeight());
    }

    /**
     * Adds up each space-separated word with the space string appended, so every word, the last
     * included, carries one trailing gap. For example, "ab cd" measures as "ab " plus "cd " when
     * the space string is one space. Consecutive spaces give empty words that still add the space
     * string's width. Null or empty text gives 0.
     */
    private float measureWidth(String text, String space) {
        float width = 0;
        if (text == null || text.isEmpty()) return width;
        String[] words = text.split(" ");

        for (String word : words) {
            width += paint.measureText(word.trim().concat(space));
        }

        return width;
    }

    /**
     * Full line height for the current paint, from the lowest descent to the highest ascent plus
     * leading; row advances and reserved heights are multiples of it.
     */
    private float getLineHeight() {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.bottom - fontMetrics.top + fontMetrics.leading;
    }

    /**
     * Gives the vertical advance after a line in renderAligned. In style 4 an alignment 0 line
     * advances 0, so its alignment 1 partner shares that baseline, and the partner then moves down
     * one spaced row plus lineGap. In other styles every line moves down one spaced row, and
     * alignment 1 lines also add lineGap to separate pairs. Example: lineHeight 40, lineSpacing
     * 1.2 and lineGap 10 give 0 then 58 in style 4, and 48 then 58 otherwise.
     */
    private float computeGap(int alignment, float lineHeight) {
        if (layoutStyle == 4) {
            if (alignment == 0) return 0f;
            return (lineHeight * lineSpacing) + lineGap;
        } else {
            if (alignment == 1) {
                return (lineHeight * lineSpacing) + lineGap;
            }
            return lineHeight * lineSpacing;
        }
    }

    /**
     * Example with maxLineWidth 250 and left and right margins of 20: styles 3 and 4 give 550 + 40
     * = 590, style 2 gives 400 + 40 = 440, and any other style gives 275 + 40 = 315.
     */
    private int computeBitmapWidth() {
        double bitmapWidth;
        switch (layoutStyle) {
            case 3:
            case 4:
                bitmapWidth = Math.ceil(maxLineWidth * 2.2);
                break;
            case 2:
                bitmapWidth = Math.ceil(maxLineWidth * 1.6);
                break;
            default:
                bitmapWidth = Math.ceil(maxLineWidth * 1.1);
                break;
        }
        return (int) bitmapWidth + marginLeft + marginRight;
    }

    /**
     * Height of the ink bounds of the glyphs actually present, not the font's full line height;
     * renderAligned uses it to put the first baseline just below the text area's top.
     */
    private float measureTextHeight(String text) {
        if (text == null || text.isEmpty()) return 0;
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * Returns the left x of a line in renderAligned. Example for style 3 with maxLineWidth 250,
     * marginLeft 20 and width 590: alignment 0 starts at 287.5 + 20 = 307.5 and ends at 557.5 in
     * the right column. Alignment 1 starts at 12.5 + 20 = 32.5. Any other alignment is centred at
     * (590 - 250) / 2 + 20 = 190. The default case subtracts marginLeft and adds it back, which
     * leaves the line exactly centred.
     */
    private float computeX(int alignment, int bitmapWidth) {
        float x;

        switch (layoutStyle) {
            case 3:
            case 4:
                if (alignment == 0) {
                    x = (2.15f * maxLineWidth) - maxLineWidth;
                } else if (alignment == 1) {
                    x = (1.05f * maxLineWidth) - maxLineWidth;
                } else {
                    x = (bitmapWidth - maxLineWidth) / 2;
                }
                break;
            case 2:
                if (alignment == 0) {
                    x = (1.55f * maxLineWidth) - maxLineWidth;
                } else if (alignment == 1) {
                    x = (1.05f * maxLineWidth) - maxLineWidth;
                } else {
                    x = (bitmapWidth - maxLineWidth) / 2;
                }
                break;
            default:
                x = ((bitmapWidth - maxLineWidth) / 2) - marginLeft;
                break;
        }

        return x + marginLeft;
    }

    /**
     * Builds the shared paint from the stored fields and a fresh canvas with no bitmap; each
     * render binds its own new bitmap to this canvas, and both stay null until this runs.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(bold);
        paint.setColor(textColor);

        // A textStyle outside 1 to 3 keeps Paint's default fill style. renderAligned resets style
        // and colour for each word, so this choice mainly reaches renderWrapped through its
        // TextPaint copies.
        switch (textStyle) {
            case 2:
                paint.setStyle(Paint.Style.STROKE);
                break;
            case 3:
                if (hasStroke) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                }
                break;
            case 1:
                paint.setStyle(Paint.Style.FILL);
                break;
        }

        // Without hasStroke the stroke width stays at Paint's default, so style 2 outlines draw as
        // hairlines.
        if (hasStroke) {
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        // The shadow applies to every draw with this paint and to copies made from it, including
        // renderWrapped's TextPaints.
        if (hasShadow) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }

        canvas = new Canvas();
    }

    /**
     * Returns true only when every line i has alignment i % 2, so the alignments run 0,1,0,1…; a
     * value above 1, a negative value or two equal neighbours fails. For example, [0,1,0] passes
     * while [1,0] and [0,1,2] fail. An empty list passes, but render returns null before it is
     * checked.
     */
    public static boolean isAlternatingPattern(ArrayList<Line> lines) {
        for (int i = 0; i < lines.size(); i++) {
            int alignment = lines.get(i).getAlignment();
            if (alignment > 1 || (alignment % 2) != (i % 2))
                return false;
        }
        return true;
    }

    /**
     * Returns null for a null or empty list and otherwise picks the renderer by alignment pattern.
     */
    public Bitmap render(ArrayList<Line> lines, String secondaryText, boolean showGuides) {
        if (lines == null || lines.size() < 1) return null;
        if (isAlternatingPattern(lines)) {
            return renderAligned(lines, secondaryText, showGuides);
        } else {
            return renderWrapped(lines, secondaryText, showGuides);
        }
    }


    public Bitmap renderAligned(ArrayList<Line> lines, String secondaryText, boolean showGuides) {
        Paint guidePaint = null;
        if (showGuides) {
            guidePaint = new Paint();
            guidePaint.setAntiAlias(true);
            guidePaint.setStyle(Paint.Style.STROKE);
            guidePaint.setColor(Color.RED);
        }

        String space = "";
        for (int i = 0; i < spaceCount; i++) space = space.concat(" ");

        // Records hold the trimmed text and its measured width; of the caller's records only text
        // and alignment are read.
        List<Line> list = new ArrayList<>();
        maxLineWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i).getText();
            float w = measureWidth(text == null ? "" : text.trim(), space);
            list.add(new Line(text == null ? "" : text.trim(), w, -1, lines.get(i).getAlignment()));
            maxLineWidth = Math.max(w, maxLineWidth);
        }

        int lineCount = list.size();

        float lineHeight = getLineHeight();
        StaticLayout secondaryLayout = null;
        int secondaryHeight = 0;
        // When hasSecondary is set, secondaryText must not be null because its length is read. The
        // caption wraps within maxLineWidth minus one at spacing 1.
        if (hasSecondary) {

            TextPaint textPaint = new TextPaint(paint);
            textPaint.setTextSize(secondarySize);
            textPaint.setColor(secondaryColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                secondaryLayout = StaticLayout.Builder.obtain(secondaryText, 0, secondaryText.length(), textPaint, (int) (maxLineWidth - 1))
                        .setAlignment(ALIGN_CENTER)
                        .setLineSpacing(0, 1)
                        .setIncludePad(false)
                        .build();
            } else {
                secondaryLayout = new StaticLayout(secondaryText, textPaint, (int) (maxLineWidth - 1), ALIGN_CENTER, 1, 0, false);
            }

            // Reserves the caption height scaled by lineSpacing plus a third of a line. For
            // example, a 60 px caption with lineSpacing 1.5 and lineHeight 30 reserves 90 + 10 =
            // 100.
            secondaryHeight = (int) ((int) Math.ceil(secondaryLayout.getHeight() * lineSpacing) + lineHeight / 3);
        }

        // Style 4 puts two lines on each row, so it reserves half as many rows. For example, 5
        // lines with lineHeight 40 and lineSpacing 1 take 100 px in style 4 and 200 px otherwise.
        // Pair gaps count as lineCount / 2, which is 2.5 for five lines.
        int linesHeight = (layoutStyle == 4) ? (int) Math.ceil(((float) lineCount / 2) * lineHeight * lineSpacing) : (int) Math.ceil((float) lineCount * lineHeight * lineSpacing);
        float gapSum = ((float) lineCount / 2) * lineGap;

        int bitmapHeight = (int) (marginTop + secondaryHeight + linesHeight + gapSum) + marginBottom;

        int bitmapWidth = computeBitmapWidth();

        // The icon side is a tenth of the width, and iconSize + 20 extra rows below the margins
        // hold it; a width of 590 gives iconSize 59 and 79 extra rows.
        float iconSize = bitmapWidth / 10f;
        bitmapHeight = (int) (bitmapHeight + (iconSize + 20));
        // When all text measures 0 and the margins are 0, the width falls below 1 and null is
        // returned instead of a bitmap.
        if (bitmapWidth < 1 || bitmapHeight < 1) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        canvas.drawColor(backgroundColor);

        if (showGuides) {
            canvas.save();

            if (marginTop > 0)
                canvas.drawLine(0, marginTop, bitmapWidth, marginTop, guidePaint);
            if (marginLeft > 0)
                canvas.drawLine(marginLeft, 0, marginLeft, bitmapHeight, guidePaint);
            if (marginBottom > 0)
                canvas.drawLine(0, bitmapHeight - marginBottom, bitmapWidth, bitmapHeight - marginBottom, guidePaint);
            if (marginRight > 0)
                canvas.drawLine(bitmapWidth - marginRight, 0, bitmapWidth - marginRight, bitmapHeight, guidePaint);

            canvas.restore();
        }

        // The caption is centred over the maxLineWidth-wide text area with its top at marginTop.
        if (hasSecondary && secondaryLayout != null) {
            canvas.save();
            canvas.translate(((bitmapWidth - maxLineWidth) / 2), marginTop);
            secondaryLayout.draw(canvas);
            canvas.restore();

            if (showGuides) {
                canvas.save();
                RectF guideRect = new RectF(
                        (bitmapWidth - maxLineWidth) / 2,
                        marginTop,
                        ((bitmapWidth - maxLineWidth) / 2) + maxLineWidth,
                        marginTop + secondaryLayout.getHeight()
                );
                canvas.drawRect(guideRect, guidePaint);
                canvas.restore();
            }
        }

        Paint pBorder = null;
        if (hasBorder) {
            pBorder = new Paint();
            pBorder.setAntiAlias(true);
            pBorder.setStyle(Paint.Style.STROKE);
            pBorder.setColor(this.borderColor);
            pBorder.setStrokeWidth(this.borderWidth);
            pBorder.setStrokeJoin(Paint.Join.ROUND);
            pBorder.setStrokeCap(Paint.Cap.ROUND);
        }

        float xposition;
        // The first baseline sits below the caption by the ink height of the first caller-supplied
        // line, whose text is used untrimmed.
        float yposition = marginTop + secondaryHeight + measureTextHeight(lines.get(0).getText());

        for (int i = 0; i < lineCount; i++) {
            Line line = list.get(i);
            int alignment = line.getAlignment();

            xposition = computeX(alignment, bitmapWidth);

            if (showGuides) {
                canvas.save();
                canvas.drawLine(xposition, yposition, xposition + maxLineWidth, yposition + 2, guidePaint);
                canvas.restore();
            }

            String[] words = line.getText().split(" ");
            // Spreads the gap between this line's width and the widest line over the spaces
            // between words, so each line is justified to maxLineWidth. For example, maxLineWidth
            // 250, a line width of 190 and 4 words give 20 px per gap. With one word the divisor
            // is 0, but the result is added only after that word is drawn, and x is recomputed for
            // the next line.
            float spaceWidth = (maxLineWidth - line.getWidth()) / (words.length - 1);

            // Words are drawn from last to first while x grows, so the last word is leftmost and
            // the first word ends at the right.
            for (int k = words.length - 1; k >= 0; k--) {
                // With hasStroke each word is drawn twice: first an outline in strokeColor, then
                // the text itself on top.
                if (hasStroke) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(strokeColor);
                    canvas.drawText(words[k].trim(), xposition, yposition, paint);
                }
                // Outline-only text (style 2) keeps the stroke style set up by initPaint.
                paint.setStyle(textStyle == 2 ? Paint.Style.STROKE : Paint.Style.FILL);
                paint.setColor(textColor);
                canvas.drawText(words[k].trim(), xposition, yposition, paint);

                // Advances by the word's width, its justification share and the width of the
                // spaceCount spaces.
                xposition += paint.measureText(words[k].trim()) + spaceWidth;

                xposition += space.isEmpty() ? 0 : paint.measureText(space);
            }

            float gap = computeGap(alignment, lineHeight);
            float newY = yposition + gap;

            // Separator lines go only after alignment 0 lines with i below lineCount - 2, so they
            // fall between pairs and never below the final pair.
            if (hasBorder && pBorder != null && alignment == 0 && i < lineCount - 2) {
                float y = newY - yposition;
                y = newY + y / 2;

                y += this.borderWidth;

                // Example with lineHeight 40, lineSpacing 1, lineGap 10 and borderWidth 2: in
                // style 4 the line lands at yposition + 25, halfway to the next row at + 50. In
                // other styles it lands at yposition + 62, between the partner at + 40 and the
                // next pair at + 90.
                if (layoutStyle == 4) {
                    float g = (lineSpacing * lineHeight + lineGap) / 2;
                    canvas.drawLine(((bitmapWidth - maxLineWidth) / 2), y + (g - this.borderWidth), ((bitmapWidth - maxLineWidth) / 2) + maxLineWidth, y + (g - this.borderWidth), pBorder);
                } else {
                    canvas.drawLine(((bitmapWidth - maxLineWidth) / 2), y, ((bitmapWidth - maxLineWidth) / 2) + maxLineWidth, y, pBorder);
                }
            }

            yposition = newY;
        }


        // watermark
        Bitmap bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon);

        // The watermark draws with its own copy, so the text paint stays as set for the next render.
        Paint paint = new Paint(this.paint);
        // The copy starts from the text paint's current state, so fill, size, shadow, alpha and
        // typeface are all reset here.
        paint.setStyle(Paint.Style.FILL);
        paint.setUnderlineText(true);
        paint.setTextSize(textSize * 0.7f);
        paint.setShadowLayer(iconSize / 5f, 5, 5, ColorUtils.setAlphaComponent(Color.DKGRAY, 100));
        paint.setAlpha(200);
        paint.setTypeface(Typeface.DEFAULT);

        // The link text baseline sits 10 px plus a fifth of the icon size above the bottom margin,
        // to the right of the icon.
        canvas.drawText(context.getString(R.string.short_url), marginLeft + iconSize + 20, (bitmapHeight - marginBottom) - 10 - (iconSize / 5f), paint);
        Rect src = new Rect(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight());
        // The icon square is iconSize wide, 10 px inside the left margin and 10 px above the
        // bottom margin.
        RectF dst = new RectF(marginLeft + 10, (bitmapHeight - marginBottom) - iconSize - 10, marginLeft + iconSize + 10, (bitmapHeight - marginBottom) - 10);

        paint.setAlpha(250);
        canvas.drawBitmap(bitmapIcon, src, dst, paint);

        if (showGuides) {
            canvas.save();
            canvas.drawRect(marginLeft + iconSize + 20, (bitmapHeight - marginBottom) - 10 - (iconSize / 5f), (marginLeft + iconSize + 20) + paint.measureText(context.getString(R.string.short_url)), (bitmapHeight - marginBottom) - 10 - (iconSize / 5f), guidePaint);
            canvas.drawRect(dst, guidePaint);
            canvas.restore();
        }


        // stroke around image
        if (hasFrame) {
            // The frame uses a separate paint so text settings don't affect it.
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(frameColor);
            p.setStrokeWidth(frameWidth);
            p.setStrokeJoin(Paint.Join.BEVEL);
            p.setStrokeCap(Paint.Cap.SQUARE);

            // Insetting by half the stroke width plus frameInset keeps the whole stroke frameInset
            // from each edge. For example, frameWidth 8 and inset 4 put the rect 8 px in, with the
            // stroke covering 4 to 12.
            RectF rectF = new RectF((frameWidth / 2) + frameInset
                    , (frameWidth / 2) + frameInset, canvas.getWidth()
                    - (frameWidth / 2) - frameInset, canvas.getHeight()
                    - (frameWidth / 2) - frameInset);
            canvas.drawRoundRect(rectF, frameRadius, frameRadius, p);
        }

        return bitmap;

    }


    public Bitmap renderWrapped(ArrayList<Line> lines, String secondaryText, boolean showGuides) {
        Paint guidePaint = null;
        if (showGuides) {
            guidePaint = new Paint();
            guidePaint.setAntiAlias(true);
            guidePaint.setStyle(Paint.Style.STROKE);
            guidePaint.setColor(Color.RED);
        }

        String space = "";
        for (int i = 0; i < spaceCount; i++) space = space.concat(" ");

        // Joins the lines, each behind a space, until at least 65 characters have been collected,
        // then measures the first 60. That width, not any single line's, becomes the wrap width.
        // The leading space measures as an empty word, which adds the space string's width alone.
        String text = "";
        for (Line line : lines) {
            if (text.length() >= 65) break;
            text = text
                    .concat(" ")
                    .concat(line.getText());
        }

        maxLineWidth = measureWidth(text.substring(0, Math.min(60, text.length())), space);

        List<Line> list = new ArrayList<>();
        int linesHeight = 0;
        // Each trimmed line is laid out at maxLineWidth to get its wrapped height; its record
        // keeps that height, with width unused.
        for (int i = 0; i < lines.size(); i++) {
            text = lines.get(i).getText();
            float h = measureHeight(text == null ? "" : text.trim(), maxLineWidth);
            linesHeight += h;
            list.add(new Line(text == null ? "" : text.trim(), -1, h, lines.get(i).getAlignment()));
        }

        int lineCount = list.size();

        float lineHeight = getLineHeight();
        int secondaryHeight = 0;
        StaticLayout secondaryLayout = null;
        if (hasSecondary) {

            TextPaint textPaint = new TextPaint(paint);
            textPaint.setTextSize(secondarySize);
            textPaint.setColor(secondaryColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                secondaryLayout = StaticLayout.Builder.obtain(secondaryText, 0, secondaryText.length(), textPaint, (int) (maxLineWidth - 1))
                        .setAlignment(ALIGN_CENTER)
                        .setLineSpacing(0, 1)
                        .setIncludePad(false)
                        .build();
            } else {
                secondaryLayout = new StaticLayout(secondaryText, textPaint, (int) (maxLineWidth - 1), ALIGN_CENTER, 1, 0, false);
            }

            secondaryHeight = (int) ((int) Math.ceil(secondaryLayout.getHeight() * lineSpacing) + lineHeight / 3);
        }

        // Reserves the margins, the caption, one extra line height that the first layout starts
        // below, every wrapped height, one lineGap per line, and then the icon area.
        int bitmapHeight = marginTop + secondaryHeight;

        bitmapHeight += getLineHeight();

        bitmapHeight += (int) Math.ceil(linesHeight);
        bitmapHeight += lineCount * lineGap;

        bitmapHeight += marginBottom;

        // Width is 1.1 times the sample width, without margins and regardless of layoutStyle.
        int bitmapWidth = (int) Math.ceil(maxLineWidth * 1.1);

        float iconSize = bitmapWidth / 10f;
        bitmapHeight = (int) (bitmapHeight + (iconSize + 20));
        if (bitmapWidth < 1 || bitmapHeight < 1) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        canvas.drawColor(backgroundColor);

        if (showGuides) {
            canvas.save();

            if (marginTop > 0)
                canvas.drawLine(0, marginTop, bitmapWidth, marginTop, guidePaint);
            if (marginLeft > 0)
                canvas.drawLine(marginLeft, 0, marginLeft, bitmapHeight, guidePaint);
            if (marginBottom > 0)
                canvas.drawLine(0, bitmapHeight - marginBottom, bitmapWidth, bitmapHeight - marginBottom, guidePaint);
            if (marginRight > 0)
                canvas.drawLine(bitmapWidth - marginRight, 0, bitmapWidth - marginRight, bitmapHeight, guidePaint);

            canvas.restore();
        }

        if (hasSecondary && secondaryLayout != null) {
            canvas.save();
            canvas.translate(((bitmapWidth - maxLineWidth) / 2), marginTop);
            secondaryLayout.draw(canvas);
            canvas.restore();

            if (showGuides) {
                canvas.save();
                RectF guideRect = new RectF(
                        (bitmapWidth - maxLineWidth) / 2,
                        marginTop,
                        ((bitmapWidth - maxLineWidth) / 2) + maxLineWidth,
                        marginTop + secondaryLayout.getHeight()
                );
                canvas.drawRect(guideRect, guidePaint);
                canvas.restore();
            }
        }

        // Each StaticLayout is drawn with its top at yposition, so text begins one line height
        // below the caption.
        float yposition = marginTop + secondaryHeight + getLineHeight();
        for (int i = 0; i < lineCount; i++) {
            Line line = list.get(i);
            int alignment = line.getAlignment();
            // 0 maps to ALIGN_NORMAL, 1 to ALIGN_OPPOSITE and any other value to ALIGN_CENTER;
            // these are relative to the paragraph's text direction.
            Layout.Alignment textAlignment = (alignment == 0) ? ALIGN_NORMAL : (alignment == 1) ? ALIGN_OPPOSITE : ALIGN_CENTER;

            text = line.getText();
            // This x only positions the guide; the layouts themselves are centred by the translate
            // below.
            float xposition = marginLeft;

            if (showGuides) {
                canvas.save();
                canvas.drawLine(xposition, yposition, xposition + maxLineWidth, yposition + 2, guidePaint);
                canvas.restore();
            }

            // The copy carries initPaint's style, stroke width and shadow, but there is no
            // separate stroke-colour pass as in renderAligned.
            TextPaint textPaint = new TextPaint(paint);
            textPaint.setTextSize(textSize);
            textPaint.setColor(textColor);
            StaticLayout staticLayout;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, (int) (maxLineWidth - 1))
                        .setAlignment(textAlignment)
                        .setLineSpacing(0, lineSpacing)
                        .setIncludePad(false)
                        .build();
            } else {
                staticLayout = new StaticLayout(text, textPaint, (int) (maxLineWidth - 1), textAlignment, lineSpacing, 0, false);
            }

            canvas.save();
            canvas.translate(((bitmapWidth - (maxLineWidth)) / 2), yposition);
            staticLayout.draw(canvas);
            canvas.restore();

            // Advances by the height measured earlier plus lineGap, matching the space reserved
            // for the bitmap.
            yposition += line.getHeight() + (lineGap);
        }


        // watermark
        Bitmap bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon);

        // The watermark draws with its own copy, so the text paint stays as set for the next render.
        Paint paint = new Paint(this.paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setUnderlineText(true);
        paint.setTextSize(textSize * 0.7f);
        paint.setShadowLayer(iconSize / 5f, 5, 5, ColorUtils.setAlphaComponent(Color.DKGRAY, 100));
        paint.setAlpha(200);
        paint.setTypeface(Typeface.DEFAULT);

        // The watermark and frame use the same geometry as in renderAligned.
        canvas.drawText(context.getString(R.string.short_url), marginLeft + iconSize + 20, (bitmapHeight - marginBottom) - 10 - (iconSize / 5f), paint);
        Rect src = new Rect(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight());
        RectF dst = new RectF(marginLeft + 10, (bitmapHeight - marginBottom) - iconSize - 10, marginLeft + iconSize + 10, (bitmapHeight - marginBottom) - 10);

        paint.setAlpha(250);
        canvas.drawBitmap(bitmapIcon, src, dst, paint);

        if (showGuides) {
            canvas.save();
            canvas.drawRect(marginLeft + iconSize + 20, (bitmapHeight - marginBottom) - 10 - (iconSize / 5f), (marginLeft + iconSize + 20) + paint.measureText(context.getString(R.string.short_url)), (bitmapHeight - marginBottom) - 10 - (iconSize / 5f), guidePaint);
            canvas.drawRect(dst, guidePaint);
            canvas.restore();
        }

        // stroke around image
        if (hasFrame) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(frameColor);
            p.setStrokeWidth(frameWidth);
            p.setStrokeJoin(Paint.Join.BEVEL);
            p.setStrokeCap(Paint.Cap.SQUARE);

            RectF rectF = new RectF((frameWidth / 2) + frameInset
                    , (frameWidth / 2) + frameInset, canvas.getWidth()
                    - (frameWidth / 2) - frameInset, canvas.getHeight()
                    - (frameWidth / 2) - frameInset);
            canvas.drawRoundRect(rectF, frameRadius, frameRadius, p);
        }

        return bitmap;

    }

    /**
     * Stores every style value and rebuilds the paint and canvas. Returns "SET_PROP_OK" on
     * success, or the exception's message, which may be null, on failure.
     */
    public String setProperties(
            String fontFamily
            , float textSize
            , boolean bold
            , int textColor
            , int backgroundColor
            , int marginTop
            , int marginLeft
            , int marginBottom
            , int marginRight
            , int layoutStyle
            , int textStyle
            , int spaceCount
            , float lineSpacing

            , float lineGap

            , boolean hasStroke
            , int strokeColor
            , float strokeWidth

            , boolean hasShadow
            , int shadowColor
            , float shadowRadius
            , float shadowDx
            , float shadowDy

            , boolean hasSecondary
            , int secondaryColor
            , float secondarySize

            , boolean hasFrame
            , int frameColor
            , float frameWidth
            , float frameInset
            , float frameRadius

            , boolean hasBorder
            , int borderColor
            , float borderWidth


    ) {
        try {

            // "vazir" in any case loads the bundled font resource and "DEFAULT" gives the system
            // default. Any other name goes to FontCache, which can return null and leave the
            // paint's typeface cleared.
            if (fontFamily.equalsIgnoreCase("vazir"))
                this.typeface = FontCache.getFontById(context, R.font.vazir);
            else if (fontFamily.equalsIgnoreCase("DEFAULT"))
                this.typeface = Typeface.DEFAULT;
            else
                this.typeface = FontCache.getFontByName(context, fontFamily);

            this.textSize = textSize;
            this.bold = bold;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.marginTop = marginTop;
            this.marginLeft = marginLeft;
            this.marginBottom = marginBottom;
            this.marginRight = marginRight;
            this.layoutStyle = layoutStyle;
            this.textStyle = textStyle;
            this.spaceCount = spaceCount;
            this.lineSpacing = lineSpacing;

            this.lineGap = lineGap;

            this.hasStroke = hasStroke;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;

            this.hasShadow = hasShadow;
            this.shadowColor = shadowColor;
            this.shadowRadius = shadowRadius;
            this.shadowDx = shadowDx;
            this.shadowDy = shadowDy;

            this.hasSecondary = hasSecondary;
            this.secondaryColor = secondaryColor;
            this.secondarySize = secondarySize;

            this.hasFrame = hasFrame;
            this.frameColor = frameColor;
            this.frameWidth = frameWidth;
            this.frameInset = frameInset;
            this.frameRadius = frameRadius;

            this.hasBorder = hasBorder;
            this.borderColor = borderColor;
            this.borderWidth = borderWidth;

            // Runs last because it reads every field set above.
            initPaint();

            return "SET_PROP_OK";
        } catch (Exception e) {
            // On failure, fields assigned before the exception keep their new values while paint
            // and canvas keep their previous objects, which are null before the first success.
            return e.getMessage();
        }
    }

    /**
     * Holds one line's data. Callers supply the text and alignment, and the renderers rebuild each
     * record with trimmed text plus either a measured width (height -1) or a measured height
     * (width -1).
     */
    public static class Line {
        private String text;
        private float width, height;
        private int alignment;

        public Line(String text, float width, float height, int alignment) {
            this.text = text;
            this.width = width;
            this.height = height;
            this.alignment = alignment;
        }

        public int getAlignment() {
            return alignment;
        }

        public float getHeight() {
            return height;
        }

        public String getText() {
            return text;
        }

        public float getWidth() {
            return width;
        }
    }
}
