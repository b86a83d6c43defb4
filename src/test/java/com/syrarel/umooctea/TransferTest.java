/*
 * Exercises three transfer paths against the SchoolServer under Robolectric.
 * UploadUtil.upload2Qiniu runs on a worker thread while its progress callbacks are collected.
 * DownloadUtil resumes and unpacks a course zip, with its handler messages recorded as strings.
 * UmengRecordUtil events travel as started AppService intents before reaching MobclickAgent. A
 * custom shadow makes startService hand on a parcelled copy of the intent, so the relay sees only
 * what survives parcelling. The upload and download helpers wait through Screens.waitFor until a
 * result or a closing message appears.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.service.AppService;
import com.syrarel.umooctea.util.DownloadUtil;
import com.syrarel.umooctea.util.UmengRecordUtil;
import com.syrarel.umooctea.util.UploadUtil;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import stub.server.SchoolServer;

/** Uploads through the Qiniu SDK, the resumable lesson download, and the analytics relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferTest.ParcelledStart.class)
public class TransferTest
{
    private final SchoolServer server = Screens.server();
    /**
     * Supplies the files and cache folders and, through its shadow, the list of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Android hands a started service a parcelled copy of the caller's intent; Robolectric would hand on the object. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ParcelledStart extends ShadowContextImpl
    {
        @Implementation
        @Override
        protected ComponentName startService(Intent service)
        {
            // Writing the intent out and reading it back from position 0 gives the service a
            // separate Intent whose extras went through a parcel. A change the caller makes to its
            // own object afterwards can no longer reach the service, and an extra that cannot be
            // parcelled fails here. The parcel is recycled only after the copy is built.
            Parcel p = Parcel.obtain();
            service.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            p.recycle();
            return super.startService(copy);
        }
    }

    /**
     * Runs the upload on its own thread and polls until result[0] is set, since upload2Qiniu
     * returns the key only when the transfer ends. The one-element array lets the lambda hand its
     * value back. Progress callbacks may come from another thread, so callers pass a synchronized
     * list when they read it.
     */
    private String upload(File file, int type, List<Double> progress)
    {
        String[] result = new String[1];
        new Thread(() -> result[0] = new UploadUtil().upload2Qiniu(file, type, (key, per) -> progress.add(per))).start();
        Screens.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void uploadsAFileUnderItsTypeKeyThroughTheQiniuSdk() throws Exception
    {
        Screens.home();
        File voice = new File(app.getFilesDir(), "voice.amr");
        Files.write(voice.toPath(), "stand-in voice".getBytes());
        List<Double> progress = Collections.synchronizedList(new ArrayList<>());

        // A chat upload for user 1001 is stored under android/record/lei/chat/1001/voice.amr with
        // the file's own name. The key returned, however, ends in .mp3.
        assertEquals("android/record/lei/chat/1001/voice.mp3", upload(voice, UploadUtil.CHATTYPE, progress));
        assertArrayEquals("stand-in voice".getBytes(), server.uploads().get("android/record/lei/chat/1001/voice.amr"));
        // At least one progress callback came, and the last one reported 1.0, the whole file.
        assertFalse(progress.isEmpty());
        assertEquals(1.0, progress.get(progress.size() - 1), 0.001);
    }

    @Test
    public void uploadRenamesChineseNamesAndFailsOnARefusedToken() throws Exception
    {
        Screens.home();
        File homework = new File(app.getFilesDir(), "作业 1.png");
        Files.write(homework.toPath(), "page".getBytes());

        String key = upload(homework, UploadUtil.HOMERECORD, new ArrayList<>());
        // The name "作业 1.png" becomes digits, an underscore and word characters, and only the .png
        // extension is kept.
        assertTrue(key, key.matches("android/record/lei/homework/1001/\\d+_\\w+\\.png"));
        assertArrayEquals("page".getBytes(), server.uploads().get(key));
        // The local file is left in place after uploading.
        assertTrue(homework.exists());

        int stored = server.uploads().size();
        // With type 9 the upload returns the string "error". Nothing new is stored and the file is
        // kept.
        assertEquals("error", upload(homework, 9, new ArrayList<>()));
        assertEquals(stored, server.uploads().size());
        assertTrue(homework.exists());

        File noDot = new File(app.getFilesDir(), "作业 2");
        Files.write(noDot.toPath(), "page 2".getBytes());
        key = upload(noDot, UploadUtil.HOMERECORD, new ArrayList<>());
        // A name with no dot gives a key with no extension.
        assertTrue(key, key.matches("android/record/lei/homework/1001/\\d+_\\w+"));
        assertTrue(noDot.exists());
    }

    /**
     * Wraps one lesson whose length is the expected zip size in a StoreCourse. With a length of 0,
     * the download test below sees a message 4 carrying a number first.
     */
    private static StoreCourse course(long length)
    {
        Lesson lesson = new Lesson();
        lesson.setLength(length);
        Course course = new Course();
        course.setLessons(new ArrayList<>(Arrays.asList(lesson)));
        StoreCourse store = new StoreCourse();
        store.setCourse(course);
        return store;
    }

    /** Runs a DownloadUtil to its end (path on the stand-in server, or a whole URL); returns its handler messages as "what" or "what:arg1:arg2" for progress. */
    private List<String> download(StoreCourse course, File zip, String path, File into)
    {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message m)
            {
                // Message 2 keeps both ints and message 4 its object; any other message is kept by
                // its what alone. For example, arg1 100 and arg2 5000 are recorded as
                // "2:100:5000".
                messages.add(m.what == 2 ? "2:" + m.arg1 + ":" + m.arg2 : m.what == 4 ? "4:" + m.obj : "" + m.what);
            }
        };
        // A path that starts with http is used as given; any other path is appended to the
        // server's base URL.
        new DownloadUtil(1, course, zip.getPath(), (path.startsWith("http") ? "" : server.url()) + path, into.getPath(), handler).start();
        // In these tests a run ends with 1 on success or 0 on failure, so waiting stops when
        // either is the latest message.
        Screens.waitFor(() -> !messages.isEmpty() && (messages.get(messages.size() - 1).equals("1")
                || messages.get(messages.size() - 1).equals("0")));
        return messages;
    }

    @Test
    public void downloadResumesAPartialZipThenUnpacksIt() throws Exception
    {
        byte[] whole;
        // The zip is fetched directly first, to learn its bytes and length for the checks below.
        try (InputStream in = new URL(server.url() + "course/4002/course.zip").openStream())
        {
            whole = in.readAllBytes();
        }
        File zip = new File(app.getCacheDir(), "lesson-01.zip");
        File into = new File(app.getFilesDir(), "4002");
        // Only the first 100 bytes are left on disk, so the download has 100 bytes to resume from.
        Files.write(zip.toPath(), Arrays.copyOf(whole, 100));

        List<String> messages = download(course(whole.length), zip, "course/4002/course.zip", into);
        // arg2 of the first progress message must be between 101 and 1124, that is, within 1024
        // bytes past the 100 already held. This shows the count started from the partial file, not
        // from 0.
        int first = Integer.parseInt(messages.get(0).split(":")[2]);
        assertTrue(messages.toString(), messages.get(0).startsWith("2:") && first > 100 && first <= 1124);
        // The last progress message, third from the end, has arg1 100 and arg2 equal to the whole
        // size.
        assertEquals("2:100:" + whole.length, messages.get(messages.size() - 3));
        // Then 5 and 1 close a successful run.
        assertEquals(Arrays.asList("5", "1"), messages.subList(messages.size() - 2, messages.size()));
        assertTrue(new String(Files.readAllBytes(new File(into, "course.json").toPath()), "UTF-8").contains("英语听说"));
        // The zip is deleted once it has been unpacked.
        assertFalse(zip.exists());

        // a server that ignores the range sends the whole zip again
        HttpServer whole200 = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Bound to loopback on port 0, so the system picks a free port. Every request gets status
        // 200 and the whole body, whatever range was asked for.
        whole200.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, whole.length);
            exchange.getResponseBody().write(whole);
            exchange.close();
        });
        whole200.start();
        try
        {
            Files.write(zip.toPath(), Arrays.copyOf(whole, 100));
            messages = download(course(whole.length), zip, "http://127.0.0.1:" + whole200.getAddress().getPort() + "/lesson-01.zip", into);
            // Even with the whole file sent again after the 100 kept bytes, the run must still end
            // with 5 then 1.
            assertEquals(Arrays.asList("5", "1"), messages.subList(messages.size() - 2, messages.size()));
        }
        finally
        {
            // Stopped in finally, so the port is freed even when an assertion fails.
            whole200.stop(0);
        }
    }

    @Test
    public void downloadReportsTheTotalWhenUnknownAndFailsOnMissingOrEscapingZips()
    {
        File zip = new File(app.getCacheDir(), "bad.zip");
        File into = new File(app.getFilesDir(), "bad/in");
        List<String> messages = download(course(0), zip, "course/4002/bad.zip", into);
        // With a course length of 0, the first message is 4 with a number instead of a progress
        // message.
        assertTrue(messages.toString(), messages.get(0).matches("4:\\d+"));
        // This zip fails after message 5, ending with 0.
        assertEquals(Arrays.asList("5", "0"), messages.subList(messages.size() - 2, messages.size()));
        // The file outside.txt must not appear in the parent of the target folder.
        assertFalse(new File(into.getParentFile(), "outside.txt").exists());

        // Removes what the failed run left, so the next run has no partial zip.
        zip.delete();
        // A path the server does not have ends the run with 0.
        assertEquals("0", last(download(course(0), zip, "course/4002/missing.zip", into)));
    }

    /** Runs each service the app started, as Android would. */
    private List<String> relay()
    {
        Intent started;
        // Robolectric records service starts without running them. Each recorded intent is taken
        // in order until none is left, checked to target AppService, and handed to a freshly
        // created service's onStartCommand.
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            assertEquals(AppService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
        }
        // Returns every event MobclickAgent holds, not only new ones, so callers read the last
        // entry.
        return MobclickAgent.events();
    }

    private static String last(List<String> events)
    {
        // Throws on an empty list, so a test fails if no event was relayed.
        return events.get(events.size() - 1);
    }

    @Test
    public void analyticsEventsReachTheAgentThroughAppServiceWithTheirMaps()
    {
        LEIApplication.ctxs.clear(); // the activity list is static: drop the last test's
        UmengRecordUtil.getInstance().sendMessageFail(1001, "timeout", 1);
        // With no activity in the static list, sendMessageFail starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        MainActivity main = Screens.home();
        // Drains and discards whatever opening the main screen relayed.
        relay();
        main.findViewById(R.id.menu_item_myclass).performClick();
        String event = last(relay());
        assertTrue(event, event.startsWith("UM_CLASS {"));
        // The failure recorded before any activity existed is not lost: it arrives in this event's
        // map, joined with full-width semicolons.
        assertTrue(event, event.contains("error=userID=1001；toChatUserName=timeout；chatType=1"));
        assertTrue(event, event.contains("action=UM_CLASS"));

        main.findViewById(R.id.menu_item_course).performClick();
        // The course item sends its event with no map, so it is printed as null.
        assertEquals("UM_COURSE null", last(relay()));
    }
}
