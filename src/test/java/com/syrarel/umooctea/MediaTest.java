/*
 * Robolectric tests for the media controls of the course learning pages and the full-screen video
 * screen. Most tests open a page with zipPage, find an item view with find, and click or touch its
 * controls. They then wait with Screens.waitFor until the player, which state reads out of a
 * private field, reaches the expected shadow state, and check toasts, labels and the stored
 * StudyRecord. Video tests hand the result of VideoPlayActivity back to the learning page through
 * playFullScreen. Every MediaPlayer takes its duration and preparation delay from the static
 * ShadowMediaPlayer provider, which the initializer sets and two tests replace.
 */
package com.syrarel.umooctea;

import static com.syrarel.umooctea.PracticeTest.find;
import static com.syrarel.umooctea.PracticeTest.record;
import static com.syrarel.umooctea.PracticeTest.zipPage;
import static com.syrarel.umooctea.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.activity.VideoPlayActivity;
import com.syrarel.umooctea.model.view.LessonLEIAudioItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioTextItem;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.util.MediaUtil;
import com.syrarel.umooctea.view.CourseLearnPageLEIAudioItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIAudioResponseItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIAudioTextItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIRolePlayItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIVideoItemView;
import com.syrarel.umooctea.view.CourseLearnPageVideoItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import stub.server.SchoolServer;

/** Media on the learning pages: video inline and full screen, audio, recording, role play. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
    private final SchoolServer server = Screens.server();

    {
        // every medium lasts a second and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Reads a view's or activity's private MediaPlayer field by its name, so the string must match
     * the field name in the code under test or the lookup fails at run time.
     */
    private static ShadowMediaPlayer.State state(Object view, String field)
    {
        MediaPlayer player = ReflectionHelpers.getField(view, field);
        // A null field maps to null rather than a state, so assertNull(state(...)) checks that the
        // view has dropped its player entirely, not just stopped it.
        return player == null ? null : shadowOf(player).getState();
    }

    /** The first image under the view showing the drawable. */
    private static ImageView image(View view, int drawable)
    {
        // Matches by the resource id the drawable was inflated from, so an ImageView with no
        // drawable is skipped rather than dereferenced.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable)
            return (ImageView) view;
        // The instanceof test in the loop condition makes a leaf view run zero iterations;
        // children are searched depth first, and the first match in that order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            ImageView found = image(((ViewGroup) view).getChildAt(i), drawable);
            if (found != null)
                return found;
        }
        // Null when nothing under the view shows that drawable; callers click the result directly,
        // so a missing button surfaces as a NullPointerException.
        return null;
    }


    /** Plays in VideoPlayActivity to the end and hands its result back to the learning page. */
    private static Intent playFullScreen(CourseLearnActivity learn)
    {
        VideoPlayActivity video = Screens.open(VideoPlayActivity.class);
        // The activity finishes itself once playback completes, and with the one-second provider
        // that happens after a single wait.
        Screens.waitFor(video::isFinishing);
        // Delivers the finished activity's request intent, result code and result data to the
        // learning page, as the system would on return, so the page can update its video record.
        shadowOf(learn).receiveResult(video.getIntent(), shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        return shadowOf(video).getResultIntent();
    }

    @Test
    public void aVideoPlaysInlineThenFullScreenAndItsRecordCompletesThePage() throws Exception
    {
        CourseLearnActivity learn = zipPage(2);
        View page = learn.findViewById(R.id.course_learn_page_view);
        CourseLearnPageLEIVideoItemView item = find(page, CourseLearnPageLEIVideoItemView.class);
        // Clicking the play image starts the inline player, which prepares at once because the
        // preparation delay is 0.
        image(item, R.drawable.course_learn_video_play).performClick();
        Screens.waitFor(() -> state(item, "mVideoPlayer") == ShadowMediaPlayer.State.STARTED);
        // The play image is looked up again here, and the wait below confirms that it becomes
        // visible once the one-second clip ends.
        View play = image(item, R.drawable.course_learn_video_play);
        Screens.waitFor(() -> play.getVisibility() == View.VISIBLE);                 // played to its end
        play.performClick();                                                          // and again
        assertEquals(ShadowMediaPlayer.State.STARTED, state(item, "mVideoPlayer"));
        View fullScreen = image(item, R.drawable.course_learn_video_fullscreen);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        fullScreen.performClick();
        // Switching to full screen must release the inline player and clear its field, so two
        // players never hold the same clip.
        assertNull(state(item, "mVideoPlayer"));

        Intent watched = playFullScreen(learn);
        // totalTime is the clip duration in seconds: the 1000 ms from the provider gives 1.0.
        assertEquals(1f, watched.getFloatExtra("totalTime", 0), 0);
        assertTrue(watched.getFloatExtra("recordTime", 0) >= 1);
        assertEquals(-1, watched.getIntExtra("position", 0));                        // watched to the end
        // getVideoRecord holds a JSON array; entry 0 is this page's single video, and status 1
        // goes with the completed label checked below.
        JSONObject video = new JSONArray(learn.studyRecord().getVideoRecord()).getJSONObject(0);
        assertEquals(0, video.getInt("videoID"));
        assertEquals(1, video.getInt("status"));
        assertEquals(View.VISIBLE, withText(item, "已完成").getVisibility());

        // Moving to the next page is what writes the page's record, so record(...) can only find
        // it after this click.
        learn.findViewById(R.id.course_learn_toolbar_next).performClick();
        StudyRecord record = record(4002, 2, 2, 2);
        assertEquals(1, record.getComplete());
        assertEquals(100, record.getScore());

        find(page, CourseLearnPageVideoItemView.class).performClick();               // the short film, code 8
        // peekNextStartedActivity leaves the intent queued, so the played screen can still be
        // opened from it; position 0 means playback starts from the beginning.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(started.getStringExtra("filePath").endsWith("/lesson-03/video/v2.mp4"));
        assertEquals(0, started.getIntExtra("position", -1));
        playFullScreen(learn);
        learn.findViewById(R.id.course_learn_toolbar_next).performClick();
        record = record(4002, 2, 2, 3);
        assertEquals(1, record.getComplete());
        assertEquals(100, record.getScore());
    }

    @Test
    public void aFullScreenVideoLeftAndPlayedAgainResumesInPlaceWithItsPicture()
    {
        // Duration 5000 ms and preparation delay 500 ms leave the player unprepared for a while,
        // so the first pause and resume happen before it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 500));
        // The extras name the file and a resume position of 2000 ms, which the assertion after the
        // first play checks the player honours.
        ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("filePath", "/sdcard/v.mp4").putExtra("position", 2000)).setup();
        VideoPlayActivity video = screen.get();
        SurfaceView surface = video.findViewById(R.id.video_view);
        // Robolectric never creates a real surface, so the holder callbacks are fired by hand to
        // give the activity a display to attach the player to.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());                            // the window shows it
        View play = video.findViewById(R.id.imageButton1);
        screen.pause().resume();                                                      // left before it is ready
        play.performClick();
        Screens.waitFor(() -> state(video, "mPlayer") == ShadowMediaPlayer.State.STARTED);
        // The position is at least the 2000 ms passed in the intent, so the seek to the saved
        // position was applied before start.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(video, "mPlayer")).getCurrentPosition() >= 2000);
        screen.pause().resume();                                                      // left while playing
        play.performClick();
        // Leaving while playing drops the prepared player; a new click shows the loading image
        // while a fresh one prepares, and that player must get the existing surface holder again.
        assertEquals(View.VISIBLE, video.findViewById(R.id.imageView1).getVisibility()); // loading again
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(video, "mPlayer"), "mSurfaceHolder"));
    }

    private static void touch(View view, int action)
    {
        // Down time and event time are equal and the touch point is (1, 1), which lies inside any
        // laid-out view with a nonzero size; dispatching runs the view's touch listener as a
        // finger would.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void audioPlaysOneAtATimeAndAnAudioResponseRecordsPlaysBackAndScores() throws Exception
    {
        CourseLearnActivity learn = zipPage(4);
        View page = learn.findViewById(R.id.course_learn_page_view);
        CourseLearnPageLEIAudioItemView audio = find(page, CourseLearnPageLEIAudioItemView.class);
        CourseLearnPageLEIAudioTextItemView audioText = find(page, CourseLearnPageLEIAudioTextItemView.class);
        CourseLearnPageLEIAudioResponseItemView response = find(page, CourseLearnPageLEIAudioResponseItemView.class);

        image(audio, R.drawable.course_learn_lei_audio_control_play).performClick();
        Screens.waitFor(() -> state(audio, "mAudioPlayer") == ShadowMediaPlayer.State.STARTED);
        // The first player is kept so that its final state can be checked after the view has
        // cleared its field.
        MediaPlayer first = ReflectionHelpers.getField(audio, "mAudioPlayer");
        image(audioText, R.drawable.course_learn_lei_audio_control_play).performClick();
        Screens.waitFor(() -> state(audioText, "mAudioPlayer") == ShadowMediaPlayer.State.STARTED);
        // Starting a second audio item must release the first player (END) and null its field, so
        // only one item plays at a time.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNull(state(audio, "mAudioPlayer"));
        withText(response, "听原音").performClick();                                 // the model answer
        Screens.waitFor(() -> state(response, "mAudioPlayer") == ShadowMediaPlayer.State.STARTED);
        // The response item's model answer likewise stops the audio-text player.
        assertNull(state(audioText, "mAudioPlayer"));

        TextView record = withText(response, "按住录音");
        touch(record, MotionEvent.ACTION_DOWN);
        // Pressing the record button stops any playback in the same item before the recorder
        // starts.
        assertNull(state(response, "mAudioPlayer"));
        MediaRecorder recorder = ReflectionHelpers.getField(response, "mAudioRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String voice = shadowOf(recorder).getOutputPath();
        new FileOutputStream(voice).close();                                          // what the recorder writes
        touch(record, MotionEvent.ACTION_UP);
        // Releasing the button releases the recorder, raises the recorded count shown on the label
        // and stores index, count and score in the page's record JSON.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(View.VISIBLE, withText(response, "已录1次").getVisibility());
        assertEquals("[{\"index\":0,\"recordedCount\":1,\"score\":100}]", learn.studyRecord().getRecord());

        withText(response, "听录音").performClick();
        Screens.waitFor(() -> state(response, "mAudioPlayer") == ShadowMediaPlayer.State.STARTED);
        MediaPlayer playback = ReflectionHelpers.getField(response, "mAudioPlayer");

        learn.findViewById(R.id.course_learn_toolbar_next).performClick();           // stops it first
        // The first next click only ends playback and stays on the page; the second actually
        // leaves and stores the record.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playback).getState());
        learn.findViewById(R.id.course_learn_toolbar_next).performClick();
        StudyRecord stored = record(4002, 2, 2, 4);
        assertEquals(100, stored.getScore());
        // The stored record matches what the page held before leaving, so scoring is done at
        // recording time, not on navigation.
        assertEquals("[{\"index\":0,\"recordedCount\":1,\"score\":100}]", stored.getRecord());
    }

    @Test
    public void rolePlayRunsTheHelpScriptRecordingCheckingAndPlayingStages() throws Exception
    {
        CourseLearnActivity learn = zipPage(5);
        CourseLearnPageLEIRolePlayItemView rolePlay = find(learn.findViewById(R.id.course_learn_page_view),
                CourseLearnPageLEIRolePlayItemView.class);
        // Choosing a role opens the role-play layout; tapping the b line and then the start button
        // begins the scripted run.
        withText(rolePlay, "扮演Tom").performClick();
        assertEquals(View.VISIBLE, learn.findViewById(R.id.course_learn_page_lei_role_play_view_layout).getVisibility());
        assertEquals("Excuse me.", ((TextView) learn.findViewById(R.id.course_learn_page_lei_role_play_a_textview)).getText().toString());
        assertEquals("Sorry.", ((TextView) learn.findViewById(R.id.course_learn_page_lei_role_play_b_textview)).getText().toString());
        learn.findViewById(R.id.course_learn_page_lei_role_play_b_layout).performClick();
        learn.findViewById(R.id.course_learn_page_lei_role_play_button).performClick();

        // On the chosen role's line the view prompts for that line and records, and the other
        // role's line plays through the video player.
        assertEquals(View.VISIBLE, withText(rolePlay, "请说：Sorry.").getVisibility());     // Tom's line: recording
        MediaRecorder recorder = ReflectionHelpers.getField(rolePlay, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Creating the recorder's output file gives the checking stage a recording to find.
        new FileOutputStream(shadowOf(recorder).getOutputPath()).close();
        Screens.waitFor(() -> state(rolePlay, "mVideoPlayer") == ShadowMediaPlayer.State.STARTED); // Lily's line
        assertEquals(View.VISIBLE, withText(rolePlay, "Yes?").getVisibility());
        // withText returns null while no view shows the text, so this waits for the checking
        // label.
        Screens.waitFor(() -> withText(rolePlay, "录音完成") != null);                 // checking
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // Playback replays the whole dialogue, the recorded voice first, and then returns to role
        // selection with the video player cleared.
        withText(rolePlay, "听录音").performClick();                                   // playing: Tom's voice first
        Screens.waitFor(() -> state(rolePlay, "mVideoPlayer") == ShadowMediaPlayer.State.STARTED);
        assertEquals(View.VISIBLE, withText(rolePlay, "Excuse me.").getVisibility());
        Screens.waitFor(() -> withText(rolePlay, "扮演Lily") != null);                // back to choosing
        assertNull(state(rolePlay, "mVideoPlayer"));
    }

    @Test
    public void aMissingMediaFileIsReportedAndNothingPlays() throws Exception
    {
        CourseLearnActivity learn = zipPage(4);
        CourseLearnPageLEIAudioTextItemView audioText = find(learn.findViewById(R.id.course_learn_page_view),
                CourseLearnPageLEIAudioTextItemView.class);
        // The assertTrue confirms that the unpacked lesson really had the file, so the toast below
        // comes from a missing file and not a wrong path.
        assertTrue(new File(((LessonLEIAudioTextItem) audioText.getLessonSectionItem()).getAudioTexts().get(0).getAudio()).delete());
        image(audioText, R.drawable.course_learn_lei_audio_control_play).performClick();
        assertEquals(learn.getString(R.string.no_resource_remind), ShadowToast.getTextOfLatestToast());
        assertNull(state(audioText, "mAudioPlayer"));
        // The listen button of a response item with no recording must not create a player.
        withText(find(learn.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIAudioResponseItemView.class), "听录音")
                .performClick();                                                     // nothing recorded yet
        assertNull(state(find(learn.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIAudioResponseItemView.class),
                "mAudioPlayer"));

        CourseLearnPageLEIAudioItemView audio = find(learn.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIAudioItemView.class);
        ((LessonLEIAudioItem) audio.getLessonSectionItem()).setAudio("http://media-cloud.example/a1.mp3");   // not downloaded
        // With no active network, a remote audio address is refused with a toast before any player
        // exists.
        shadowOf((ConnectivityManager) learn.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        image(audio, R.drawable.course_learn_lei_audio_control_play).performClick();
        assertEquals("网络异常,请检查网络!", ShadowToast.getTextOfLatestToast());
        assertNull(state(audio, "mAudioPlayer"));

        // With no media info for any source, the shadow player cannot read any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);                      // a file no player reads
        // a call a device refuses in the player's state (it throws) fails the test
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        File bad = new File(learn.getCacheDir(), "bad.mp3");
        new FileOutputStream(bad).close();
        // An empty, unreadable local file and an unreachable remote address both give the duration
        // "00:00" rather than an exception.
        assertEquals("00:00", MediaUtil.getAudioDuration(new FileInputStream(bad)));
        assertEquals("00:00", MediaUtil.getRemoteAudioDuration("http://media-cloud.example/none.mp3"));
    }
}
