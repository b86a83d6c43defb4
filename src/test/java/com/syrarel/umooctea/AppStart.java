/*
 * Runs the app under Robolectric from its launcher intent and walks the chain of started
 * activities one by one. Each activity is built from the intent the previous screen started, then
 * shown: the main looper is drained, the window is drawn into a PNG numbered by mScreen, and every
 * visible text is printed. The walk ends when waitForNext gets no further started activity.
 */
package com.syrarel.umooctea;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.umooctea.activity.SplashActivity;
import com.syrarel.umooctea.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (not part of the test run): starts the stand-in server, launches the
 * manifest's launcher activity and follows the activities it starts until the app waits for the
 * user, writing each screen to target/screens/ as a PNG and its visible texts to the console. On
 * the tutorial it does what a user does there: swipes to the last page and taps the start button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    /**
     * Counter shared by all screenshots, so files sort in the order the screens appeared, such as
     * 01-SplashActivity.png.
     */
    private int mScreen;

    @Test
    public void start() throws IOException
    {
        System.out.println("Stand-in school server: " + Screens.server().url());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Delivers a window focus gain to the splash screen as a real device would after it
        // appears.
        splash.windowFocusChanged(true);
        show(splash.get());
        Intent next;
        while ((next = waitForNext()) != null)
        {
            Activity activity = Robolectric.buildActivity(
                    activityClass(next.getComponent().getClassName()), next).setup().get();
            show(activity);
            if (activity instanceof TutorialActivity)
            {
                ViewPager pager = activity.findViewById(R.id.pager);
                // Jumps without animation straight to the last page, where the start button is.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                show(activity);
                System.out.println("[user] taps the tutorial's start button");
                activity.findViewById(R.id.tutorial_start_button).performClick();
                // The splash activity is still alive under the tutorial; losing and regaining
                // focus makes it run its focus handling again after the tutorial's click.
                splash.windowFocusChanged(false).windowFocusChanged(true);
            }
        }
        System.out.println("The app now waits for the user. Screens: " + new File("target/screens").getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name)
    {
        try
        {
            return (Class<? extends Activity>) Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Intent waitForNext()
    {
        // A one-element array lets the lambda hand the found intent out, since it cannot assign a
        // local variable.
        final Intent[] next = new Intent[1];
        try
        {
            Screens.waitFor(() -> (next[0] = Screens.nextStarted()) != null);
        }
        catch (AssertionError timedOut)
        {
            // A timeout from Screens.waitFor means no activity was started, which ends the walk.
            return null;
        }
        return next[0];
    }

    private void show(Activity activity) throws IOException
    {
        // Runs pending main-thread work first so posted updates appear in the picture.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still gets a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++mScreen,
                activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen " + mScreen + ": " + activity.getClass().getSimpleName() + " -> " + file);
        printTexts(root);
    }

    private static void printTexts(View view)
    {
        // Skips hidden subtrees whole, so texts under a GONE or INVISIBLE parent are not printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
