/*
 * Drives the teacher's profile screen from the drawer avatar, checking each edit dialog's input
 * rules, then confirms the profile and checks both the server's stored user and what the drawer
 * and a reopened profile show. The per-test server field resets app state and server data before
 * each test, and the teardown posts the sample profile back so later tests see the same starting
 * values.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.PersonalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.server.SchoolServer;

/** The teacher's own profile, from the drawer's avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
    /**
     * JUnit builds a new instance for each test, so this initializer drops the app's process state
     * and resets the server's data before every test method.
     */
    private final SchoolServer server = Screens.server();

    private static String text(PersonalActivity profile, int id)
    {
        // The view under the id must be a TextView, or the cast throws.
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** Opens a row's edit dialog, types the value and confirms it. */
    private static void edit(PersonalActivity profile, int row, String value)
    {
        profile.findViewById(row).performClick();
        // The click shows the dialog at once, so the latest dialog is the row's own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(value);
        dialog.findViewById(R.id.confirm_text).performClick();
        // The dialog closes even when the value is refused; refusal shows only as a toast and an
        // unchanged field, as the invalid edits below rely on.
        assertFalse(dialog.isShowing());
    }

    private String serverUser() throws Exception
    {
        // User 1001 is the sample teacher that the teardown restores; the reply body is returned
        // unparsed so assertions can search it as text.
        try (InputStream in = new URL(server.url() + "user/info?userID=1001").openStream())
        {
            // Decoded as UTF-8 so the non-ASCII name compares correctly.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The server outlives the test: give the teacher back the sample profile. */
    @After
    public void restoreProfile() throws Exception
    {
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "user/update").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The name is URL-encoded because it is non-ASCII; sex=1 is the value shown as 男 at the
        // start of the test.
        post.getOutputStream().write(("userID=1001&name=" + URLEncoder.encode("王老师", StandardCharsets.UTF_8)
                + "&email=teacher@school.edu&sex=1&telephone=13800000001").getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request; a refused reset fails the teardown rather
        // than leaving changed data for the next test.
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void editedProfileIsCheckedSentAndShownInTheDrawer() throws Exception
    {
        MainActivity main = Screens.home();
        main.findViewById(R.id.header_imageview).performClick();
        PersonalActivity profile = Screens.open(PersonalActivity.class);
        // These starting values are the sample profile that the teardown posts back.
        assertEquals("teacher", text(profile, R.id.tv_name));
        assertEquals("王老师", text(profile, R.id.tv_realname1));
        assertEquals("teacher@school.edu", text(profile, R.id.tv_email1));
        assertEquals("13800000001", text(profile, R.id.tv_phonenum1));
        assertEquals("男", text(profile, R.id.sex1));

        // A space inside the name is refused and the old name stays, while the surrounding spaces
        // in the next edit are trimmed and accepted.
        edit(profile, R.id.ll_stuname, "王 明");
        assertEquals("姓名为空,或包含空格！", ShadowToast.getTextOfLatestToast());
        assertEquals("王老师", text(profile, R.id.tv_realname1));
        edit(profile, R.id.ll_stuname, " 王明 ");
        assertEquals("王明", text(profile, R.id.tv_realname1));
        // An address without a dot after the @ is refused.
        edit(profile, R.id.ll_email, "wang@school");
        assertEquals("邮箱格式有误！请重新输入！", ShadowToast.getTextOfLatestToast());
        edit(profile, R.id.ll_email, "wang@school.edu");
        // A number starting with 128 is refused, and an empty value also leaves the old number in
        // place.
        edit(profile, R.id.ll_phone, "12812345678");
        assertEquals("手机格式有误！请重新输入！", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000001", text(profile, R.id.tv_phonenum1));
        edit(profile, R.id.ll_phone, "");
        assertEquals("13800000001", text(profile, R.id.tv_phonenum1));
        edit(profile, R.id.ll_phone, "13912345678");
        profile.findViewById(R.id.ll_sex).performClick();
        // Tapping the female row applies the choice at once, with no confirm step.
        ShadowDialog.getLatestDialog().findViewById(R.id.cho_female_rela).performClick();
        assertEquals("女", text(profile, R.id.sex1));

        profile.findViewById(R.id.tv_confirm).performClick();
        // The save answers asynchronously, so the looper is run until the screen finishes.
        Screens.waitFor(profile::isFinishing);
        assertEquals("个人资料修改成功!", ShadowToast.getTextOfLatestToast());
        String stored = serverUser();
        // The stored JSON carries the female choice as the number 0; the body is the assertion
        // message so a failure shows it.
        assertTrue(stored, stored.contains("\"name\":\"王明\"") && stored.contains("\"email\":\"wang@school.edu\"")
                && stored.contains("\"telephone\":\"13912345678\"") && stored.contains("\"sex\":0"));

        // Pausing and resuming the home screen makes it show the drawer's name again, now read
        // from the saved profile.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("王明", ((TextView) main.findViewById(R.id.username_textview)).getText().toString());
        main.findViewById(R.id.header_imageview).performClick();
        profile = Screens.open(PersonalActivity.class);
        assertEquals("王明", text(profile, R.id.tv_realname1));
        assertEquals("女", text(profile, R.id.sex1));
    }
}
