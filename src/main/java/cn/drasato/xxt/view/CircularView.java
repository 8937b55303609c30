/*
 * Draws either the ImageView's own drawable or a merged group avatar, always as a circle centred
 * in the padded area. setImageBitmaps stores a list that onDraw reads on every pass.
 * setImageDrawable and setImageResource clear that list, so whichever kind of image was set last
 * is the one shown. The circular painting itself is handed to the static helpers of
 * CircleImageView.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 圆形头像：单张图片画成圆形；setImageBitmaps 给出 1-3 张图时拼成一个圆形群头像
 */
public class CircularView extends ImageView {

    /** 群头像最多画几张 */
    private static final int MAX_BITMAPS = 3;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The caller's list is kept as given, not copied, so later changes to it show on the next
     * redraw. When it is null or holds no non-null entries, the single drawable is drawn instead.
     */
    private ArrayList<Bitmap> bitmaps;

    public CircularView(Context context) {
        super(context);
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置群头像的图片（前 3 张有效），并重画
     */
    public void setImageBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        invalidate();
    }

    /** 设置单张图片时不再画群头像 */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Cleared before delegating, so the next onDraw falls back to the drawable instead of an
        // older group list.
        bitmaps = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        bitmaps = null;
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawing area is the view minus padding, and the circle's diameter is its shorter
        // side. For example, a 120x100 area gives radius 50, centred 60 and 50 in from the
        // top-left padding.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = Math.min(w, h) / 2f;

        // Collects at most three non-null bitmaps in list order. Nulls are skipped rather than
        // counted, so [null, a, b, c, d] yields a, b, c.
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.size() && list.size() < MAX_BITMAPS; i++) {
                if (bitmaps.get(i) != null) {
                    list.add(bitmaps.get(i));
                }
            }
        }
        // With no usable group bitmaps, the regular drawable is scaled by getBitmap to the padded
        // size and drawn as one circle. super.onDraw is never called, so this replaces ImageView's
        // normal drawing.
        if (list.isEmpty()) {
            CircleImageView.drawCircleBitmap(canvas, CircleImageView.getBitmap(getDrawable(), w, h), cx, cy,
                    radius, bitmapPaint);
            return;
        }
        if (list.size() == 1) {
            CircleImageView.drawCircleBitmap(canvas, list.get(0), cx, cy, radius, bitmapPaint);
            return;
        }
        // 多张图时先画浅灰色圆底，再在里面画几个小圆
        bgPaint.setColor(Color.rgb(0xdd, 0xdd, 0xdd));
        canvas.drawCircle(cx, cy, radius, bgPaint);
        if (list.size() == 2) {
            // Two side-by-side circles with centres at cx ± radius/2, each shrunk to 95%. With
            // radius 100 the small circles have radius 47.5 at ±50, leaving a 5px gap between
            // them.
            float r = radius / 2f;
            CircleImageView.drawCircleBitmap(canvas, list.get(0), cx - r, cy, r * 0.95f, bitmapPaint);
            CircleImageView.drawCircleBitmap(canvas, list.get(1), cx + r, cy, r * 0.95f, bitmapPaint);
        } else {
            // 三个小圆的圆心在半径 d 的圆上，分别位于上、右下、左下
            float r = radius * 0.45f;
            float d = radius * 0.54f;
            for (int i = 0; i < 3; i++) {
                // Angles are -90, 30 and 150 degrees. With radius 100, d = 54 and r = 45, so the
                // top circle's edge reaches 99 above cy, just inside the grey disc.
                double angle = Math.toRadians(-90 + 120 * i);
                float x = cx + (float) (d * Math.cos(angle));
                float y = cy + (float) (d * Math.sin(angle));
                CircleImageView.drawCircleBitmap(canvas, list.get(i), x, y, r, bitmapPaint);
            }
        }
    }
}
