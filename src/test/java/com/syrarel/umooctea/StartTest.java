/*
 * Drives the app from its launcher intent under Robolectric, as a first start: the splash opens
 * the tutorial, whose start button appears only on the last page and closes it, after which the
 * splash opens the login screen and finishes. The login test checks the fields in order. Empty
 * fields are refused with a toast and no server request. A wrong password brings an error dialog
 * and keeps the screen open. The right one opens MainActivity and finishes the login.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrarel.umooctea.activity.LoginActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.SplashActivity;
import com.syrarel.umooctea.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.SchoolServer;

/** First start, the tutorial and the login screen, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * The server the app talks to in these tests; its request list shows whether a click reached
     * it.
     */
    private final SchoolServer server = Screens.server();

    private ActivityController<SplashActivity> launch()
    {
        // Setup runs the splash through create, start and resume with a real launcher intent, but
        // window focus is not part of that lifecycle.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Focus is therefore given by hand; the splash moves on only once it has it.
        splash.windowFocusChanged(true);
        return splash;
    }

    @Test
    public void firstStartShowsTheTutorialThenTheLoginScreen()
    {
        ActivityController<SplashActivity> splash = launch();
        TutorialActivity tutorial = Screens.open(TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        View start = tutorial.findViewById(R.id.tutorial_start_button);
        // The tutorial has three pages, indexed 0 to 2.
        assertEquals(3, pager.getAdapter().getCount());
        // The start button stays hidden on pages 0 and 1 and shows only on page 2.
        assertNotEquals(View.VISIBLE, start.getVisibility());
        pager.setCurrentItem(1);
        assertNotEquals(View.VISIBLE, start.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // Clicking start finishes the tutorial, which hands control back to the splash.
        assertTrue(tutorial.isFinishing());

        // Losing and regaining focus, as when the tutorial closes over the splash, makes the
        // splash go on to the login screen and finish itself.
        splash.windowFocusChanged(false).windowFocusChanged(true);
        Screens.open(LoginActivity.class);
        assertTrue(splash.get().isFinishing());

        // opened from elsewhere, without the splash's extra, it shows the same pages
        ViewPager again = Robolectric.buildActivity(TutorialActivity.class).setup().get().findViewById(R.id.pager);
        assertEquals(3, again.getAdapter().getCount());
    }

    @Test
    public void loginChecksItsFieldsThenAsksTheServer()
    {
        Screens.launch();
        LoginActivity login = Screens.open(LoginActivity.class);
        EditText name = login.findViewById(R.id.login_name_text_edit);
        EditText password = login.findViewById(R.id.login_password_text_edit);
        View confirm = login.findViewById(R.id.login_confirm_button);
        // Counted before the clicks, so the two refused attempts can be shown to send nothing.
        int before = server.requests().size();

        // Fields are checked in order: the name first, and the password only once a name is
        // present.
        confirm.performClick();
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
        name.setText("teacher");
        confirm.performClick();
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
        // Neither refused click sent a request.
        assertEquals(before, server.requests().size());

        password.setText("wrong");
        confirm.performClick();
        // The error dialog appears only after the server answers, so the test polls for it instead
        // of reading it at once.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户名或密码错误",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // A failed login leaves the screen open for another try.
        assertFalse(login.isFinishing());

        error.dismiss();
        password.setText("123456");
        // With the right password the main screen opens and the login screen finishes.
        confirm.performClick();
        Screens.open(MainActivity.class);
        assertTrue(login.isFinishing());
    }
}
