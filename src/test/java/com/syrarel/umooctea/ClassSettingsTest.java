/*
 * Robolectric tests that drive the class screens by clicks and check both what the screens show
 * and what the school server now stores, read back through server.classData and server.requests.
 * Each test starts from Screens.home and opens the next screen with Screens.open after a click;
 * results of editor screens are handed back by hand through returnResult. Screens.waitFor polls
 * until background requests and their UI updates have landed before asserting.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.group.ui.view.LoadingPage;
import com.syrarel.umooctea.menu.ClassManagerActivity;
import com.syrarel.umooctea.myclass.ClassAllApActivity;
import com.syrarel.umooctea.myclass.ClassApplyListActivity;
import com.syrarel.umooctea.myclass.ClassCourseListActivity;
import com.syrarel.umooctea.myclass.ClassDetailsActivity;
import com.syrarel.umooctea.myclass.ModifyInfoActivity;
import com.syrarel.umooctea.util.TimeUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.SchoolServer;

/** Class details and settings, and the join/leave applications. */
@RunWith(RobolectricTestRunner.class)
public class ClassSettingsTest
{
    /**
     * The same server the app talks to, so its stored class data can be checked after each action.
     */
    private final SchoolServer server = Screens.server();

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the editor's result back to the screen that started it, as Android does when it finishes. */
    private static void returnResult(ClassDetailsActivity details, Activity editor)
    {
        Screens.waitFor(editor::isFinishing);
        // Passes the editor's own intent as the request so the details screen can match it to what
        // it started.
        shadowOf(details).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
    }

    private void edit(ClassDetailsActivity details, int row, String value)
    {
        details.findViewById(row).performClick();
        // Each editable row opens the same editor screen; the new value is typed into its field
        // and confirmed.
        ModifyInfoActivity editor = Screens.open(ModifyInfoActivity.class);
        ((EditText) editor.findViewById(R.id.modify_edit)).setText(value);
        editor.findViewById(R.id.tv_confirm).performClick();
        returnResult(details, editor);
    }

    @Test
    public void detailsEditsAreSavedOnTheServerAndShown()
    {
        MainActivity home = Screens.home();
        // Row 0 of group 0 on the home screen is the class with id 11, whose details are checked
        // below.
        ClassToolsTest.row(home, 0, 0).findViewById(R.id.class_details_rel).performClick();
        ClassDetailsActivity details = Screens.open(ClassDetailsActivity.class);
        assertEquals("英语一班", text(details, R.id.detail_classname));
        assertEquals("EN16A", text(details, R.id.detail_classcode));
        assertEquals("2016", text(details, R.id.detail_year));

        edit(details, R.id.detail_classname_rel, "英语一班（A）");
        edit(details, R.id.detail_classcode_rel, "EN16X");
        edit(details, R.id.detail_year_rel, "2017");
        assertEquals("英语一班（A）", text(details, R.id.detail_classname));
        assertEquals("EN16X", text(details, R.id.detail_classcode));
        assertEquals("2017", text(details, R.id.detail_year));
        JsonObject stored = server.classData(11);
        assertEquals("英语一班（A）", stored.get("classname").getAsString());
        assertEquals("EN16X", stored.get("code").getAsString());
        assertEquals("2017", stored.get("year").getAsString());

        details.findViewById(R.id.detail_course_rel).performClick();
        ClassCourseListActivity courses = Screens.open(ClassCourseListActivity.class);
        ListView list = courses.findViewById(R.id.tool_listview);
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        // Both courses of the class start checked; unchecking the second leaves only course 4001
        // stored.
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        list.setItemChecked(1, false);
        courses.findViewById(R.id.tv_confirm).performClick();
        returnResult(details, courses);
        assertEquals("大学英语在线课程", text(details, R.id.detail_classcourse));
        assertEquals("4001", server.classData(11).get("coursesID").getAsString());

        details.findViewById(R.id.detail_createtime_rel).performClick();
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(2016, 8, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> "2016-09-10".equals(text(details, R.id.detail_createtime)));
        // The server stores the date as the millisecond value TimeUtil computes for that day
        // string.
        assertEquals(TimeUtil.strToDate("yyyy-MM-dd", "2016-09-10"), server.classData(11).get("createDate").getAsLong());

        // Clicks each of the four approval and practice switches once.
        for (int toggle : new int[] {R.id.detail_join, R.id.detail_eixt, R.id.detail_answer, R.id.detail_reexe})
            details.findViewById(toggle).performClick();
        // The screen keeps its class in a static field, which the test reads to wait until all
        // four switch requests have come back.
        Classes shown = ClassDetailsActivity.mClass;
        Screens.waitFor(() -> "0".equals(shown.getJoinClassApproval()) && shown.getExitClassApproval() == 1
                && "0".equals(shown.getShowAnswer()) && "0".equals(shown.getRePractice()));
        stored = server.classData(11);
        assertEquals("0", stored.get("rePractice").getAsString());
        assertEquals("0", stored.get("joinClassApproval").getAsString());
        assertEquals(1, stored.get("exitClassApproval").getAsInt());
        assertEquals("0", stored.get("showAnswer").getAsString());
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    private static void confirm()
    {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
    }

    /** The class manager's class of that name: its details. */
    private static ClassDetailsActivity managed(MainActivity home, String name)
    {
        // Opens the class manager and clicks the list row whose map has the given name, then
        // returns the details screen it starts.
        home.findViewById(R.id.class_manager).performClick();
        ListView classes = Screens.open(ClassManagerActivity.class).findViewById(R.id.manager_class_listview);
        for (int i = 0; i < classes.getAdapter().getCount(); i++)
            if (name.equals(((Map<?, ?>) classes.getAdapter().getItem(i)).get("name")))
                classes.performItemClick(null, i, i);
        return Screens.open(ClassDetailsActivity.class);
    }

    @Test
    public void archiveUnarchiveAndDeleteReloadTheHomeScreen()
    {
        MainActivity home = Screens.home();
        ClassToolsTest.row(home, 0, 1).findViewById(R.id.class_details_rel).performClick();
        ClassDetailsActivity details = Screens.open(ClassDetailsActivity.class);
        // Remembers how many requests came before the archive so only later ones are checked for
        // the home reload.
        int loads = server.requests().size();
        details.findViewById(R.id.detail_archive_rel).performClick();
        confirm();
        Screens.waitFor(details::isFinishing);
        assertEquals("归档成功", ShadowToast.getTextOfLatestToast());
        // An archived class has life 1; unarchiving below sets it back to 0.
        assertEquals(1, server.classData(12).get("life").getAsInt());
        // The home screen reloads its class list for user 1001 after the archive; a load before
        // the click would not count because of the subList.
        Screens.waitFor(() -> server.requests().subList(loads, server.requests().size())
                .contains("GET /class/classDetailList?userID=1001"));

        details = managed(home, "英语旧班");
        // An archived class offers unarchive and disables editing of its name and its join switch.
        assertEquals("取消归档", text(details, R.id.text_archive));
        assertFalse(details.findViewById(R.id.detail_classname_rel).isEnabled());
        assertFalse(details.findViewById(R.id.detail_join).isEnabled());
        details.findViewById(R.id.detail_archive_rel).performClick();
        confirm();
        Screens.waitFor(() -> "取消归档成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.classData(14).get("life").getAsInt());

        details = managed(home, "英语三班");
        details.findViewById(R.id.detail_classdelete).performClick();
        confirm();
        // Deletion removes class 13 from the server entirely, so classData returns null.
        Screens.waitFor(() -> server.classData(13) == null);
        Screens.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void applicationsAreListedByClassAndAcceptedOrRefused()
    {
        MainActivity home = Screens.home();
        home.findViewById(R.id.class_manager).performClick();
        Screens.open(ClassManagerActivity.class).findViewById(R.id.manager_apply_rel).performClick();
        ClassAllApActivity all = Screens.open(ClassAllApActivity.class);
        ListView classes = all.findViewById(R.id.allapplylistview);
        // Two classes have pending applications; the second row is class 13 with two of them.
        Screens.waitFor(() -> classes.getAdapter().getCount() == 2);
        View second = classes.getAdapter().getView(1, null, classes);
        assertEquals("英语三班", ((TextView) second.findViewById(R.id.classname_text)).getText().toString());
        assertEquals("2", ((TextView) second.findViewById(R.id.applycount_text)).getText().toString());

        classes.performItemClick(second, 1, 1);
        ClassApplyListActivity applies = Screens.open(ClassApplyListActivity.class);
        ListView list = applies.findViewById(R.id.tool_listview);
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        View join = list.getAdapter().getView(0, null, list);
        assertEquals("吴九", ((TextView) join.findViewById(R.id.apply_name)).getText().toString());
        assertEquals("申请加入班级", ((TextView) join.findViewById(R.id.apply_type)).getText().toString());
        // Accepting the join request removes it from the list, leaving the leave request.
        join.findViewById(R.id.apply_agree).performClick();
        Screens.waitFor(() -> list.getAdapter().getCount() == 1);
        View leave = list.getAdapter().getView(0, null, list);
        assertEquals("申请退出班级", ((TextView) leave.findViewById(R.id.apply_type)).getText().toString());
        // Refusing the leave request empties the list while the student stays in the class.
        leave.findViewById(R.id.apply_refuse).performClick();
        Screens.waitFor(() -> list.getAdapter().getCount() == 0);
        JsonObject stored = server.classData(13);
        assertEquals(0, stored.getAsJsonArray("applies").size());
        // After both decisions class 13 has no applications, and its four student ids include the
        // accepted applicant.
        assertEquals("[\"2001\",\"2002\",\"2003\",\"2007\"]", stored.getAsJsonArray("studentIDs").toString());

        SwipeRefreshLayout pull = all.findViewById(R.id.swipe_refreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        Screens.waitFor(() -> classes.getAdapter().getCount() == 1);
        // Refreshing must not start another screen; only class list rows change.
        assertNull(Screens.nextStarted());
    }

    @Test
    public void withoutApplicationsTheEmptyPageShowsAndReloadsWhenPulled()
    {
        // The second teacher's classes have no applications, so the application screen shows its
        // empty page.
        Screens.home("teacher2").findViewById(R.id.class_manager_textview).performClick();
        LoadingPage empty = Screens.open(ClassAllApActivity.class).findViewById(R.id.loading_pager);
        SwipeRefreshLayout pull = empty.getNullRefresh();
        // The empty page's own refresh layout appears once the empty result has loaded.
        Screens.waitFor(() -> pull.getVisibility() == View.VISIBLE);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Two GETs for user 1002 means the pull sent one more request after the first load.
        Screens.waitFor(() -> server.requests().stream().filter("GET /class/allApply?userID=1002"::equals).count() == 2);
    }
}
