/*
 * Clips the normal ImageView drawing to a rounded rectangle over the view's full bounds, padding
 * included. By default every corner uses the same x and y radii, taken from the roundWidth and
 * roundHeight attributes or a 5dp fallback. getRadii is the hook subclasses override to choose
 * which corners are rounded.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.drasato.xxt.R;

/**
 * 圆角图片：四个角按 roundWidth、roundHeight 画成圆角
 */
public class RoundAngleImageView extends ImageView {

    /** 默认圆角大小（dp） */
    static final int DEFAULT_ROUND_DP = 5;

    protected int roundWidth;
    protected int roundHeight;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public RoundAngleImageView(Context context) {
        super(context);
        roundWidth = roundHeight = defaultRound(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView, defStyle, 0);
        roundWidth = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, defaultRound(context));
        roundHeight = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, defaultRound(context));
        a.recycle();
    }

    static int defaultRound(Context context) {
        // Converts dp to px and rounds to the nearest pixel: density 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) (DEFAULT_ROUND_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 各角的圆角半径，顺序：左上、右上、右下、左下（每角 x、y 两个值） */
    protected float[] getRadii() {
        return new float[] { roundWidth, roundHeight, roundWidth, roundHeight,
                roundWidth, roundHeight, roundWidth, roundHeight };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, getRadii(), Path.Direction.CW);
        // save and restore keep the clip from affecting later drawing on the shared canvas. The
        // path is rebuilt on every draw, so size changes are followed.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
