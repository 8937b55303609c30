/*
 * Adds nothing to ListView. In the code shown, its only role is as the type Sidebar.setListView
 * accepts, which the letter index then scrolls with setSelection.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 联系人列表，配合 {@link Sidebar} 按字母跳转
 */
public class ContactsListView extends ListView {

    public ContactsListView(Context context) {
        super(context);
    }

    public ContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
