package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrarel.umooctea.activity.LoginActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.syrarel.umooctea.manager.ManagerFactory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.SchoolServer;

/**
 * Test helper: the stand-in school server, and following the app from screen to screen as Android
 * would start each one.
 */
public final class Screens
{
    private Screens()
    {
    }

    /**
     * The stand-in server, for a test that starts from a new application: the app's process-wide
     * singletons outlive Robolectric's application of the last test, so they are dropped here, and the
     * server's data is put back as loaded.
     */
    public static SchoolServer server()
    {
        for (Activity stale : LEIApplication.ctxs)
        {
            View decor = stale.getWindow().peekDecorView();
            // its traversal was scheduled on the last test's (now reset) looper
            if (decor != null && decor.isAttachedToWindow())
                ReflectionHelpers.setField(ReflectionHelpers.callInstanceMethod(decor, "getViewRootImpl"),
                        "mTraversalScheduled", false);
        }
        restart();
        // the chat stand-in's conversations and groups
        ReflectionHelpers.<Map<?, ?>>getField(EMChatManager.getInstance(), "stores").clear();
        ReflectionHelpers.<Map<?, ?>>getField(EMGroupManager.getInstance(), "server").clear();
        ReflectionHelpers.<Map<?, ?>>getField(EMGroupManager.getInstance(), "local").clear();
        SchoolServer server = SchoolServer.start();
        server.reset();
        return server;
    }

    /** Drops what the app's process holds, its singletons and screens; its files, database and settings stay. */
    public static void restart()
    {
        try
        {
            for (String name : new String[] {"mManagerFactory", "mContext"})
            {
                Field field = ManagerFactory.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
        // the screens, whose windows would otherwise still be laid out
        for (Activity stale : LEIApplication.ctxs)
        {
            View decor = stale.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow())
                stale.getWindowManager().removeViewImmediate(decor);
        }
        LEIApplication.ctxs.clear();
        EMChatManager.getInstance().logout(null);
        // and the chat stand-in's listeners, left by the activities
        ReflectionHelpers.<List<?>>getField(EMChatManager.getInstance(), "connectionListeners").clear();
        ReflectionHelpers.<Map<?, ?>>getField(EMChatManager.getInstance(), "eventListeners").clear();
        EMGroupManager.getInstance().getGroupChangeListeners().clear();
    }

    /** Launches the app as a returning user (tutorial seen) with no stored session. */
    public static ActivityController<SplashActivity> launch()
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE)
                .edit().putString("BankAppSharedPreferenceKeyTurorialVersion2.0.3", "1").putInt("startcode", 1).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        splash.windowFocusChanged(true);
        return splash;
    }

    /** Starts the app and logs in as the sample teacher on the login screen: the home screen. */
    public static MainActivity home()
    {
        return home("teacher");
    }

    /** Starts the app and logs in as the user (password 123456) on the login screen: the home screen. */
    public static MainActivity home(String loginName)
    {
        launch();
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_name_text_edit)).setText(loginName);
        ((EditText) login.findViewById(R.id.login_password_text_edit)).setText("123456");
        login.findViewById(R.id.login_confirm_button).performClick();
        return open(MainActivity.class);
    }

    /** Runs the main looper, delayed messages included, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** A mounted external storage with the given free blocks (4 KB each) for the app's folder. */
    public static void freeSpace(int blocks)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/.lei", blocks * 2, blocks, blocks);
    }

    /** The list's child at the position, after laying the list out on a phone-sized screen. */
    public static View child(ViewGroup list, int position)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    /** Answers the latest dialog's positive or negative button. */
    public static void answer(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next activity that the app started, if any. */
    public static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given class, then creates and shows it. */
    public static <T extends Activity> T open(Class<T> expected)
    {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** The first text (or button) under the view showing the text. */
    public static TextView withText(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
