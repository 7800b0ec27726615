/*
 * Tests the nickname editor against the stub server: open() logs in and builds the page with a
 * current-name extra, checking the field is prefilled, and each test then edits the field and
 * presses submit. A valid name must close the page with RESULT_OK, show the success toast and
 * leave the stored user_info JSON holding the new user_name; a blank name must be refused without
 * closing.
 */
package jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.aldanix.nav.feature.main.ModifyNicknameActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nickname page submits a new name and stores the refetched user. */
public class NicknameTest extends AppTestCase {

    ModifyNicknameActivity open() throws Exception {
        agreePrivacy();
        login();
        Intent intent = new Intent(app, ModifyNicknameActivity.class).putExtra("current_nickname", "微信用户");
        ModifyNicknameActivity page = Robolectric.buildActivity(ModifyNicknameActivity.class, intent).setup().get();
        assertEquals("微信用户", page.nicknameEdit.getText().toString());
        return page;
    }

    @Test
    public void newNameIsStoredAndRefetched() throws Exception {
        ModifyNicknameActivity page = open();
        page.nicknameEdit.setText("小明");
        page.submitButton.performClick();
        waitFor("page closed", page::isFinishing);
        assertTrue(ShadowToast.showedToast("修改昵称成功"));
        assertTrue(SpHelper.getString("user", "user_info", "").contains("\"user_name\":\"小明\""));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        ModifyNicknameActivity page = open();
        // Only spaces, so the refusal must come after trimming, not from an empty string check
        // alone.
        page.nicknameEdit.setText("   ");
        page.submitButton.performClick();
        // A refusal gives nothing to wait on, so the looper runs for about one second (20 × 50 ms)
        // to let any asynchronous submit finish before checking that nothing happened.
        for (int i = 0; i < 20; i++) idle(50);
        assertTrue(ShadowToast.showedToast("请输入昵称"));
        assertFalse(ShadowToast.showedToast("修改昵称成功"));
        assertFalse(page.isFinishing());
    }
}
