/*
 * Lets the user adjust an image border's width, inner spacing and corner radius with three seek
 * bars, draws a live preview, and passes the three values to a BorderListener on Select. Each user
 * move of a bar stores the value in its field and calls scheduleRedraw. scheduleRedraw posts
 * redraw to the main looper after MainActivity.refreshDelay. redraw paints a guide square and the
 * rounded border into a new bitmap for the preview ImageView. The fields, not the bars, hold the
 * values that are drawn and reported, so any code that moves a bar must also set the matching
 * field, as onDefault does.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.R;

public class ImageBorderDialog extends Dialog {

    /**
     * Receives the final width, space and radius in the units of the seek bars.
     */
    public interface BorderListener {
        void apply(final float width, final float space, final float radius);
    }

    private final BorderListener listener;
    /**
     * Values read by redraw and onSelect. After construction they change only when the user moves
     * a bar or when onDefault runs.
     */
    private float borderWidth;
    private float borderSpace;
    private float borderRadius;
    private final boolean hasDefault;
    private final float defaultWidth;
    private final float defaultSpace;
    private final float defaultRadius;

    private ImageView preview;
    private AppCompatSeekBar widthSeek;
    private AppCompatSeekBar spaceSeek;
    private AppCompatSeekBar radiusSeek;

    public ImageBorderDialog(@NonNull final Context context,
                             final float width, final float space, final float radius,
                             final boolean hasDefault,
                             final float defaultWidth, final float defaultSpace, final float defaultRadius,
                             final BorderListener listener) {
        super(context);
        this.borderWidth = width;
        this.borderSpace = space;
        this.borderRadius = radius;
        this.hasDefault = hasDefault;
        this.defaultWidth = defaultWidth;
        this.defaultSpace = defaultSpace;
        this.defaultRadius = defaultRadius;
        this.listener = listener;
    }

    @SuppressWarnings("UnusedParameters")
    private void onSelect(final View v) {
        if (listener != null)
            listener.apply(borderWidth, borderSpace, borderRadius);
        dismiss();
    }

    @SuppressWarnings("UnusedParameters")
    private void onDefault(final View v) {
        // Ignored when hasDefault is false, which matches the Default button being GONE.
        if (!hasDefault) return;
        // The cast drops the fraction, so 2.9 puts the bar at 2. Programmatic setProgress arrives
        // with fromUser false, so the fields are assigned separately below.
        widthSeek.setProgress((int) defaultWidth);
        spaceSeek.setProgress((int) defaultSpace);
        radiusSeek.setProgress((int) defaultRadius);
        borderWidth = defaultWidth;
        borderSpace = defaultSpace;
        borderRadius = defaultRadius;
        scheduleRedraw();
    }

    @SuppressWarnings("UnusedParameters")
    private void onClose(final View v) {
        dismiss();
    }

    private void redraw() {
        final Canvas canvas = new Canvas();
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        int w = preview.getWidth();
        int h = preview.getHeight();
        // Before layout the preview has no size, so the draw is skipped and a later scheduled
        // redraw tries again.
        if (w < 1 || h < 1) return;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmp);
        // Builds a square as tall as the preview and centered horizontally. For a 300 by 100
        // preview, r spans 100 to 200 across and 0 to 100 down.
        final RectF r = new RectF((preview.getWidth() / 2F) - (preview.getHeight() / 2F), 0F,
                (preview.getWidth() / 2F) + (preview.getHeight() / 2F), preview.getHeight());
        final RectF ri = new RectF(r);
        // Each side is inset by (space + width) / 1.5. With width 6 and space 9 the inset is 10,
        // so ri becomes 110,10 to 190,90.
        ri.top += (borderSpace / 1.5F) + (borderWidth / 1.5F);
        ri.left += (borderSpace / 1.5F) + (borderWidth / 1.5F);
        ri.bottom -= (borderSpace / 1.5F) + (borderWidth / 1.5F);
        ri.right -= (borderSpace / 1.5F) + (borderWidth / 1.5F);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
        paint.setStrokeWidth(1F);
        // The outer square is drawn as a 1-pixel guide in the secondary text color.
        canvas.drawRect(r, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        // The stroke width is width / 1.5, which is 4 for a width of 6. The radius is used
        // directly for both corner axes.
        paint.setStrokeWidth(borderWidth / 1.5F);
        canvas.drawRoundRect(ri, borderRadius, borderRadius, paint);
        preview.setImageBitmap(bmp);
    }

    private void scheduleRedraw() {
        // Each call posts its own delayed redraw, so quick bar moves queue several draws, and each
        // one reads the latest fields.
        new Handler(Looper.getMainLooper()).postDelayed(
                this::redraw, MainActivity.refreshDelay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_border);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_image_border).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(new StringBuilder(getContext().getString(R.string.image_border_settings))
                .append('ی')
                .append(' ')
                .append(getContext().getString(R.string.image_border)));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        preview = findViewById(R.id.iv_dib_Sample);
        widthSeek = findViewById(R.id.sb_dib_Width);
        // Width runs from 0 to 20, and space and radius from 0 to 50. setProgress clamps to these
        // limits, but the fields keep whatever the constructor passed.
        widthSeek.setMax(20);
        widthSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the field. The setProgress calls further down reach this
                // listener with fromUser false.
                if (fromUser) {
                    borderWidth = progress;
                    scheduleRedraw();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        spaceSeek = findViewById(R.id.sb_dib_Space);
        spaceSeek.setMax(50);
        spaceSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    borderSpace = progress;
                    scheduleRedraw();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        radiusSeek = findViewById(R.id.sb_dib_Radius);
        radiusSeek.setMax(50);
        radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    borderRadius = progress;
                    scheduleRedraw();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The maximums are already set, so these starting positions are clamped to the right
        // ranges.
        widthSeek.setProgress((int) borderWidth);
        spaceSeek.setProgress((int) borderSpace);
        radiusSeek.setProgress((int) borderRadius);
        // This may run before the preview has been measured, in which case redraw returns without
        // drawing.
        scheduleRedraw();
        Button btnSelect = findViewById(R.id.btn_dib_Select);
        btnSelect.setOnClickListener(this::onSelect);
        Button btnDefault = findViewById(R.id.btn_dib_Default);
        btnDefault.setOnClickListener(this::onDefault);
        btnDefault.setVisibility((hasDefault) ? View.VISIBLE : View.GONE);
        Button btnClose = findViewById(R.id.btn_dib_Close);
        btnClose.setOnClickListener(this::onClose);
        // Posts another scheduleRedraw for a later pass of the main looper, so drawing is tried
        // again after onCreate returns.
        new Handler(Looper.getMainLooper()).post(this::scheduleRedraw);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The window background is set in onStart, so it is applied on every show.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }
}
