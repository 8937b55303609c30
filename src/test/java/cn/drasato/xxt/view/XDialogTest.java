/*
 * Shows a loading dialog and checks that showError hides the loading block and shows the error
 * block with the message.
 */
package cn.drasato.xxt.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drasato.xxt.R;

@RunWith(RobolectricTestRunner.class)
public class XDialogTest {

    @Test
    public void showErrorReplacesTheLoadingBlockWithTheMessage() {
        XDialog dialog = XDialog.buildSucDialog(RuntimeEnvironment.getApplication(), R.layout.common_loading);
        dialog.show();

        XDialog.showError(dialog, "帐号或者密码错误");

        assertEquals(View.GONE, dialog.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_error).getVisibility());
        assertEquals("帐号或者密码错误", ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
    }
}
