/*
 * An EditText with an optional clear icon in its right compound-drawable slot. setVisibleOfClear
 * adds or removes the icon, and a release over the right compound area empties the text.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.drasato.xxt.R;

/**
 * 搜索输入框：右侧可显示清除图标，点击图标清空输入
 */
public class SearchEditTextView extends EditText {

    private Drawable clearDrawable;
    private boolean clearVisible = false;

    public SearchEditTextView(Context context) {
        super(context);
        init();
    }

    public SearchEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        clearDrawable = getResources().getDrawable(R.drawable.search_clear);
        // The bounds must be set by hand because setCompoundDrawables uses each drawable's
        // existing bounds.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
    }

    /**
     * 显示或隐藏右侧的清除图标
     */
    public void setVisibleOfClear(boolean visible) {
        clearVisible = visible;
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    /** 抬起手指的位置落在清除图标上时清空输入 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearVisible && event.getAction() == MotionEvent.ACTION_UP) {
            // The hit area is the right compound padding strip, which covers the icon, its padding
            // and the right padding. An UP there is consumed and not passed to super.
            if (event.getX() >= getWidth() - getCompoundPaddingRight() && event.getX() <= getWidth()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
