/*
 * Same rounded clip as its parent, except getRadii zeroes the top-right and bottom-right pairs, so
 * only the left corners are rounded, by roundWidth and roundHeight.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 左侧圆角图片：只有左上、左下两个角是圆角（roundWidth、roundHeight）
 */
public class RoundAngleImageViewLeft extends RoundAngleImageView {

    public RoundAngleImageViewLeft(Context context) {
        super(context);
    }

    public RoundAngleImageViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundAngleImageViewLeft(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float[] getRadii() {
        return new float[] { roundWidth, roundHeight, 0, 0, 0, 0, roundWidth, roundHeight };
    }
}
