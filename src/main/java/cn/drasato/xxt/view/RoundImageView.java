/*
 * Draws the drawable, scaled to the padded area, as a circle. When a border thickness is set, it
 * also draws two concentric rings of that width outside the picture. Thickness and colours are
 * read once in the three-argument constructor, and the one-argument constructor keeps zero
 * thickness and transparent colours.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.drasato.xxt.R;

/**
 * 圆形头像：图片裁成圆形，外面可画内外两圈边框
 * （border_thickness、border_inside_color、border_outside_color）
 */
public class RoundImageView extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderThickness = 0;
    private int borderInsideColor = Color.TRANSPARENT;
    private int borderOutsideColor = Color.TRANSPARENT;

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview, defStyle, 0);
        borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
        borderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, Color.TRANSPARENT);
        borderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, Color.TRANSPARENT);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = CircleImageView.getBitmap(getDrawable(), w, h);
        // With no bitmap nothing is drawn at all, not even the rings.
        if (bitmap == null) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = Math.min(w, h) / 2f;
        // The rings take the outer 2 × thickness of the radius. With radius 50 and thickness 4,
        // the picture has radius 42, the inner ring's stroke spans 42–46 and the outer ring's
        // spans 46–50.
        CircleImageView.drawCircleBitmap(canvas, bitmap, cx, cy, radius - 2 * borderThickness, bitmapPaint);
        if (borderThickness > 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderThickness);
            borderPaint.setColor(borderOutsideColor);
            canvas.drawCircle(cx, cy, radius - borderThickness / 2f, borderPaint);
            borderPaint.setColor(borderInsideColor);
            canvas.drawCircle(cx, cy, radius - borderThickness * 3 / 2f, borderPaint);
        }
    }
}
