/*
 * ImageView that draws its drawable as a circle. onDraw gets a bitmap from the drawable, scales it
 * to cover the circle and fills the circle through a BitmapShader, then strokes an optional border
 * ring. The circle fits the smaller side of the padded content area, and the picture is inset by
 * the border width. Border attributes are read only in the styled constructor; the one-argument
 * constructor keeps no border and white.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.drasato.xxt.R;

/**
 * 圆形头像：图片按 centerCrop 裁成圆形，外圈可画边框（border_width、border_color）
 */
public class CircleImageView extends ImageView {

    /**
     * Reused on every draw; a shader is attached only for each fill.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth = 0;
    private int borderColor = Color.WHITE;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Content size inside the padding; the circle is centred in this area.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = getBitmap(getDrawable(), w, h);
        // With no drawable or no usable size nothing is drawn, because this method draws the whole
        // view itself.
        if (bitmap == null) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = Math.min(w, h) / 2f;
        // The picture radius shrinks by the full border width so the ring sits outside it: a 100px
        // box with a 4px border gives a picture radius of 46.
        drawCircleBitmap(canvas, bitmap, cx, cy, radius - borderWidth, bitmapPaint);
        if (borderWidth > 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so radius - borderWidth/2 puts the ring between 46
            // and 50 in that example, touching both the picture and the box edge.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    /** 取出 Drawable 的位图；不是位图的 Drawable 按给定大小画成位图 */
    static Bitmap getBitmap(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Without an intrinsic size, e.g. for a ColorDrawable, the view's content size is used,
        // and a new bitmap is drawn on every call.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        // With no size from either source there is nothing to draw.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** 把位图按 centerCrop 缩放后画成圆心 (cx, cy)、半径 radius 的圆 */
    static void drawCircleBitmap(Canvas canvas, Bitmap bitmap, float cx, float cy, float radius, Paint paint) {
        if (bitmap == null || radius <= 0) {
            return;
        }
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // centerCrop: the larger ratio makes the shorter side fill the diameter; radius 50 on a
        // 200x100 bitmap gives max(0.5, 1.0) = 1.0, so the width overflows and is cropped.
        float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Shifts the scaled bitmap so that its centre lands on (cx, cy).
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, paint);
        // Clears the shader so the reused paint carries no shader into the next draw.
        paint.setShader(null);
    }
}
