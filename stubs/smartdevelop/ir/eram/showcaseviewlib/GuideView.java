// Stand-in for the GuideView tour library (mreram ShowCaseView, package smartdevelop.ir.eram.showcaseviewlib),
// which no registry reachable here serves. A small replacement written for the members the app calls.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * A view laid over the activity's window: it dims the window except the target view, outlines the
 * target and shows a box with the title and text below the target (above it when there is no room).
 * A touch that the dismiss type accepts removes it and calls the listener with the target.
 */
public class GuideView extends FrameLayout {
    private final View target;
    private final Gravity gravity;
    private final DismissType dismissType;
    private final GuideListener listener;
    private final LinearLayout box;
    private final Rect targetRect = new Rect();
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int margin;

    private GuideView(Context context, Builder b) {
        super(context);
        target = b.targetView;
        gravity = b.gravity;
        dismissType = b.dismissType;
        listener = b.guideListener;
        margin = dp(16);
        setWillNotDraw(false);
        dimPaint.setColor(0xB0000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(margin, dp(12), margin, dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        box.setBackground(background);
        box.addView(text(context, b.title, b.titleTypeface, 18, Color.BLACK));
        box.addView(text(context, b.contentText, b.contentTypeface, 14, Color.DKGRAY));
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView text(Context context, String s, Typeface typeface, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(s);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (typeface != null) view.setTypeface(typeface);
        view.setVisibility(s == null || s.isEmpty() ? GONE : VISIBLE);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Adds the guide over the window of the activity it was built for. */
    public void show() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity) || getParent() != null) return;
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateGuideViewLocation();
    }

    /** Removes the guide from the window; the listener is called only for a dismissing touch. */
    public void dismiss() {
        // This stub only removes the view here, unlike the library's dismiss(), which also calls
        // the guide listener with the target.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    /** Reads the target's place on the screen again and lays the guide out for it. */
    public void updateGuideViewLocation() {
        requestLayout();
        invalidate();
    }

    private void readTargetRect() {
        targetRect.setEmpty();
        if (target == null || !target.isShown() || target.getWidth() == 0) return;
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationOnScreen(own);
        target.getLocationOnScreen(at);
        int left = at[0] - own[0], top = at[1] - own[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
        targetRect.inset(-dp(4), -dp(4));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        box.getLayoutParams().width = Math.max(0, Math.min(MeasureSpec.getSize(widthMeasureSpec) - 2 * margin, dp(360)));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        readTargetRect();
        int w = getWidth(), h = getHeight(), bw = box.getMeasuredWidth(), bh = box.getMeasuredHeight();
        int x, y;
        if (targetRect.isEmpty()) {
            x = (w - bw) / 2;
            y = (h - bh) / 2;
        } else {
            x = gravity == Gravity.center ? (w - bw) / 2 : targetRect.centerX() - bw / 2;
            y = targetRect.bottom + margin;
            if (y + bh > h - margin) y = targetRect.top - margin - bh;
        }
        x = Math.max(margin, Math.min(x, w - margin - bw));
        y = Math.max(margin, Math.min(y, h - margin - bh));
        box.layout(x, y, x + bw, y + bh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (targetRect.isEmpty()) {
            canvas.drawRect(0, 0, w, h, dimPaint);
            return;
        }
        Rect r = targetRect;
        canvas.drawRect(0, 0, w, r.top, dimPaint);
        canvas.drawRect(0, r.bottom, w, h, dimPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, dimPaint);
        // This stub marks the target with a rectangle outline only, while the library's GuideView
        // draws an indicator line with circles from the target to the message box.
        canvas.drawRect(r, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        int x = (int) event.getX(), y = (int) event.getY();
        boolean inBox = x >= box.getLeft() && x < box.getRight() && y >= box.getTop() && y < box.getBottom();
        boolean dismisses = dismissType == DismissType.anywhere
                || (dismissType == DismissType.outside && !inBox)
                || (dismissType == DismissType.targetView && targetRect.contains(x, y));
        if (dismisses) {
            dismiss();
            if (listener != null) listener.onDismiss(target);
        }
        return true;
    }

    public static class Builder {
        private final Context context;
        private View targetView;
        private String title;
        private String contentText;
        private Typeface titleTypeface;
        private Typeface contentTypeface;
        private Gravity gravity = Gravity.auto;
        private DismissType dismissType = DismissType.targetView;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            targetView = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTitleTypeFace(Typeface typeface) {
            titleTypeface = typeface;
            return this;
        }

        public Builder setContentTypeFace(Typeface typeface) {
            contentTypeface = typeface;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            guideListener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, this);
        }
    }
}
