package cn.veldera.player.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void firstRunShowsAgreementDialog() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("个人信息保护指引", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("同意", ((Button) dialog.findViewById(R.id.positive)).getText().toString());
        assertEquals("不同意", ((Button) dialog.findViewById(R.id.negtive)).getText().toString());
    }
}
