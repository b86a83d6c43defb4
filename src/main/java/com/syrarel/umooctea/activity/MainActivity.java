/*
 * Runs the main screen: a left drawer menu plus a tabbed pager with one page of active classes per
 * year. onCreate sizes and inflates the drawer and logs into chat on a background thread. It also
 * registers chat, group and connection listeners and a broadcast receiver, checks for an app
 * upgrade, and schedules the first loadData after 2.5 s. loadData asks the ClassManager for class
 * progress and keeps only classes whose life is 0, grouped by year, in mYearClasses. It adds their
 * apply counts into applySum for the hint badge and rebuilds allYears, which sets the pager's page
 * count, tab titles and each ClassListFragment's "year" argument. Receiver actions, group events,
 * pull-to-refresh and the "my class" drawer item all lead back to loadData, which refills these
 * shared lists in place.
 */
package com.syrarel.umooctea.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.model.HXNotifier;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.GroupChangeListener;
import com.syrarel.cordova.WebActivity;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.attendance.ui.AttendanceActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.group.ui.view.LoadingPage;
import com.syrarel.umooctea.manager.AccountManager;
import com.syrarel.umooctea.manager.FeedsManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.UpdateManager;
import com.syrarel.umooctea.menu.ClassManagerActivity;
import com.syrarel.umooctea.message.activity.MessageActivity;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.message.utils.SharedPreferencesUtils;
import com.syrarel.umooctea.myclass.ClassAllApActivity;
import com.syrarel.umooctea.myclass.ClassListFragment;
import com.syrarel.umooctea.mycourses.manager.ClassManager;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;
import com.syrarel.umooctea.util.JsonUtil;
import com.syrarel.umooctea.util.LogUtil;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.umooctea.util.UmengRecordUtil;
import com.syrarel.umooctea.util.ViewUtil;
import com.syrarel.umooctea.widget.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * New chat messages reach onEvent once onResume has registered this activity. Clicks on the
 * header, the title-bar button and drawer items come to onClick, which first passes each click to
 * BaseActivity.onClick.
 */
public class MainActivity extends BaseActivity implements EMEventListener {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private DrawerLayout mDrawerLayout;
    private FrameLayout fra_menu;
    private View menuView;
    private RelativeLayout classManagerLayout;
    private ImageButton right_image;
    private ImageButton back_image;
    private TextView title;
    private ImageView mHeaderImageView;
    private TextView mUserNameTextView;
    /**
     * Active classes by year, with one single-key map per year in server order. getDoingData
     * clears and refills this same list object rather than replacing it. So the reference handed
     * to setYearClassesMap, and read by getList and the attendance item, stays current.
     */
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses = new ArrayList<>();
    /**
     * Kept in a field so that onDestroy removes the same instance onCreate added.
     */
    private final MyGroupChangeListener mGroupChangeListener = new MyGroupChangeListener();
    /**
     * Kept in a field for the same reason: removeConnectionListener in onDestroy needs the
     * instance that was registered.
     */
    private final MyConnectionListener mConnectionListener = new MyConnectionListener();
    private TextView orgName;
    private ImageView mProgressImageView;
    private ImageView managHint;
    private ImageView redPoint;
    private MyPagerAdapter myPagerAdapter;// viewPager 的适配器
    private LoadingPage null_loadpage; // 加载页面
    private LinearLayout viewpage_parent; // 包裹Tablayout 和 Viewpage

    public static final String CLASSINFO_UPDATE = "classupdate";
    public static final String UPDATE_CLASS_COURSE_LESSON_ACTION = "updateclasscourselessonaction";
    public static final String SHOWREDPOINT = "showredpoint";
    public static final String HIDEREDPOINT = "hideredpoint";
    /**
     * Total pending join applications across active classes. It is reset to 0 before each
     * getDoingData pass and handed to ClassManagerActivity. Because it is static, every instance
     * of this activity shares it.
     */
    private static int applySum = 0;
    public ClassManager mClassManager;
    /**
     * Created during field initialisation on the main thread, so runnables posted by updateContact
     * run on the UI looper.
     */
    private Handler mMainHandler = new Handler();
    /**
     * Filled in onCreate with this activity's local class name.
     */
    public static String simpleName = "";
    public static final String ACTION_NEWACTTENDANCE = "ACTION_NEWACTTENDANCE";
    public static final String HIDE_MENU = "hidemenu";
    public static final String COURSE_UPDATE_ACTION = "updatecoursesaction";

    private BroadcastReceiver mReceiver;
    // 点击左边侧边栏出来一个蒙版
    private View mShadeView;

    /**
     * Year keys of mYearClasses, sorted ascending; created on the first successful load and
     * cleared on later ones.
     */
    private List<Integer> mYears;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts the chat login on its own thread, so the rest of onCreate does not wait for it.
        logInEm();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Integer division comes first: a width of 1080 gives 1080 / 4 * 3 = 810, and 1081 also
        // gives 810.
        int menuWidth = getWindowManager().getDefaultDisplay().getWidth() / 4 * 3;
        fra_menu = (FrameLayout) findViewById(R.id.menu_start);
        // Inflated with no parent, so the width and height come only from the params added just
        // below.
        menuView = LayoutInflater.from(this).inflate(R.layout.main_menu, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        fra_menu.addView(menuView, params);

        LEIApplication.getInstance().makeTskBaseDir();
        // Kept in a public field; loadData makes every progress request through this instance.
        mClassManager = ManagerFactory.managerFactory().classManager();
        simpleName = this.getLocalClassName();
        // Must run before anything below that touches views, such as null_loadpage or the red
        // point.
        findView();

        // Group events may arrive on a non-UI thread; each handler in MyGroupChangeListener posts
        // its work with runOnUiThread.
        EMGroupManager.getInstance().addGroupChangeListener(mGroupChangeListener);


        //监听连接
        EMChatManager.getInstance().addConnectionListener(mConnectionListener);

        EMChat.getInstance().setAppInited();

        // Only onTagsSuccessed does anything: it binds the push alias and tags. A failure with
        // code 6002 is retried later through mAliasCallback and mHandler.
        ManagerFactory.managerFactory().accountManager().getAccountTags(new AccountManager.AccountManagerCallback() {
            @Override
            public void onTagsSuccessed(Set<String> mTags) {
                // The alias is the numeric user id turned into a string, for example 42 becomes
                // "42".
                String userid =  "" + ManagerFactory.managerFactory().accountManager().getUserId();
                JPushInterface.setAliasAndTags(getBaseContext(), userid, mTags, mAliasCallback);
            }

            @Override
            public void onTagsFail(String error) {
            }

            @Override
            public void onUserUpdateSucceed(String msg) {

            }

            @Override
            public void onUserUpdateFail(String msg) {

            }

            @Override
            public void onLoginSucceed() {

            }

            @Override
            public void onLoginFail(String error) {

            }
        });
        // Each registered action is matched in order. Course and class updates reload the pages,
        // HIDE_MENU closes the drawer, and the two red-point actions show or hide the unread mark.
        // A new attendance notifies every live page. On "network connected" the class manager is
        // destroyed before loadData runs. On "disconnected" nothing happens.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (COURSE_UPDATE_ACTION.equals(intent.getAction())) {
                    loadData();
                }else if (CLASSINFO_UPDATE.equals(intent.getAction())) {
                    loadData();
                }else if (HIDE_MENU.equals(intent.getAction())) {
                    hideMenu();
                } else if ("com.syrarel.intent.network.connected".equals(
                        intent.getAction())) {
                    // destroy is called before loadData, so the reload starts from a manager that
                    // has just been torn down.
                    ManagerFactory.managerFactory().classManager().destroy();
                    loadData();
                } else if ("com.syrarel.intent.network.disconnected".equals(
                        intent.getAction())) {
                    //未使用
                } else if (intent.getAction().equals(SHOWREDPOINT)) {
                    showMsgRedp(true);
                } else if (intent.getAction().equals(HIDEREDPOINT)) {
                    showMsgRedp(false);
                } else if (intent.getAction().equals(ACTION_NEWACTTENDANCE)) {
                    // The adapter is null until the first non-empty load has built the pager, so
                    // no page is notified before that.
                    if (myPagerAdapter != null) {
                        int count = myPagerAdapter.getCount();
                        for (int i = 0; i < count; i++) {
                            // The adapter's instantiateItem catches any exception and then returns
                            // null, which is why the null check follows.
                            ClassListFragment fragment = (ClassListFragment) myPagerAdapter.instantiateItem(null, i);
                            if (fragment != null) {
                                fragment.notifyDataChanged();
                            }
                        }
                    }

                }
            }
        };

        // The filter lists every action onReceive tests, plus UPDATE_CLASS_COURSE_LESSON_ACTION,
        // which matches none of its branches.
        IntentFilter filter = new IntentFilter(UPDATE_CLASS_COURSE_LESSON_ACTION);
        filter.addAction(CLASSINFO_UPDATE);
        filter.addAction(COURSE_UPDATE_ACTION);
        filter.addAction(HIDE_MENU);
        filter.addAction(SHOWREDPOINT);
        filter.addAction(HIDEREDPOINT);
        filter.addAction(ACTION_NEWACTTENDANCE);
        filter.addAction("com.syrarel.intent.network.connected");
        filter.addAction("com.syrarel.intent.network.disconnected");

        registerReceiver(mReceiver, filter);

        // Posted to the main handler, so the contact request starts after onCreate returns.
        updateContact();

        // Of the five callbacks, only additions and deletions do anything, and they only write a
        // log line.
        EMContactManager.getInstance().setContactListener(new EMContactListener() {
            @Override
            public void onContactAdded(List<String> list) {
                LogUtil.err("1");

            }

            @Override
            public void onContactDeleted(List<String> list) {
                LogUtil.err("1");

            }

            @Override
            public void onContactInvited(String username, String reason) {

            }

            @Override
            public void onContactAgreed(String username) {


            }

            @Override
            public void onContactRefused(String username) {

            }
        });
        // Runs in parallel with the delayed first load; the upgrade dialog may appear over the
        // loading page.
        checkUpdate();
        // The drawer starts open, so the menu shows first while the data loads.
        mDrawerLayout.openDrawer(Gravity.LEFT);
        // The first class load starts 2500 ms after onCreate, on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 2500);
        // The loading state stays until a load result switches the page to empty or hides it.
        null_loadpage.showPagerView(LoadingPage.STATE_LOADING);
        null_loadpage.setEmpText("可以尝试下拉当前页面进行数据刷新!");
        final SwipeRefreshLayout nullRefresh = null_loadpage.getNullRefresh();
        nullRefresh.setColorSchemeResources(R.color.refresh1, R.color.refresh2, R.color.refresh3, R.color.refresh4);
        // A pull waits 3000 ms, then reloads if the network is up or shows a toast if not. Either
        // way the spinner stops at the end of that delay, before the reload's result arrives.
        nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonUtils.isNetWorkConnected(MainActivity.this))
                            loadData();
                        else
                            ToastUtil.showToast(MainActivity.this, getString(R.string.networkerror));
                        nullRefresh.setRefreshing(false);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Runs on a plain background thread. It reads the current account, logs out any session the
     * chat SDK reports as logged in, then logs in with the user id as the login name. A failed
     * logout is reported to analytics and login still goes ahead. A login error is reported with
     * its code, message and the user's display name.
     */
    private void logInEm() {
        new Thread() {
            @Override
            public void run() {
                final UserInfo userInfo = ManagerFactory.managerFactory().accountManager().getAccount();
                final String loginName = "" + userInfo.getUserID();
                try {
                    if (EMChat.getInstance().isLoggedIn()){
                        EMChatManager.getInstance().logout(null);}
                }catch (Exception e){
                    MobclickAgent.reportError(MainActivity.this.getBaseContext(), e);
                }
                EMChatManager.getInstance().login(loginName, "<chat-password>",
                        new EMCallBack() {
                            @Override
                            public void onSuccess() {

                            }
                            @Override
                            public void onProgress(int progress, String status) {
                            }
                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                // Example: code 204 and message "x" for user "Li" give
                                // "errorCode:204\t msg:x\t loginname:Li".
                                String msg = String.format("errorCode:%d\t msg:%s\t loginname:%s",errorCode,errorMsg,userInfo.getName());
                                MobclickAgent.reportError(MainActivity.this.getBaseContext(), new Exception(msg));
                            }
                        });
            }
        }.start();
    }


    /**
     * The upgrade request returns the server's version map. The dialog appears only when the
     * installed versionCode is strictly lower. For example, installed 12 against server 13 shows
     * it, while 13 against 13 shows nothing. An isForce value of 1 makes the update mandatory; any
     * other value leaves it optional.
     */
    private void checkUpdate() {
        ManagerFactory.managerFactory().feedbackManager().requestUpgrade(new FeedsManager.FeedsUpgradeCallback() {
            @Override
            public void onUpgradeSucceed(JSONObject versionMap) {
                final int oldVersionCode = LEIApplication.getInstance().getPackInfo().versionCode;
                final int versionCode = JsonUtil.getInt(versionMap, "versionCode");
                final String versionDesc = JsonUtil.getString(versionMap, "Description");
                final String versionName = JsonUtil.getString(versionMap, "versionName");
                final String versionUrl = JsonUtil.getString(versionMap, "url");
                final boolean forceUpdate = JsonUtil.getInt(versionMap, "isForce") == 1 ? true : false;
                if (oldVersionCode < versionCode) {
                    final MyDialog updateDialog = new MyDialog(MainActivity.this, R.style.MyDialogStyleTop, ViewUtil.inflate(MainActivity.this, null, R.layout.umeng_update_dialog));
                    TextView tv = ((TextView) updateDialog.findViewById(R.id.umeng_update_content));
                    tv.setText("" + versionDesc);
                    // The wifi warning hides only when the active network type is
                    // ConnectivityManager.TYPE_WIFI.
                    if (LEIApplication.getInstance().checkNetworkInfo() == ConnectivityManager.TYPE_WIFI) {
                        updateDialog.findViewById(R.id.umeng_update_wifi_indicator).setVisibility(View.GONE);
                    }
                    updateDialog.show();
                    // In forced mode, cancel is hidden and touching outside does nothing. Back
                    // events with a repeat count of 0 are consumed, so one press on back cannot
                    // close the dialog.
                    if (forceUpdate) {
                        updateDialog.findViewById(R.id.umeng_update_id_cancel).setVisibility(View.GONE);
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    // Closes the dialog and hands the update to UpdateManager. It passes the
                    // download url, the file name "umooc.apk", the version name and description,
                    // and the force flag as the string "true" or "false".
                    updateDialog.findViewById(R.id.umeng_update_id_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.cancel();
                            UpdateManager um = new UpdateManager(MainActivity.this);
                            um.setVersionCode(versionCode, oldVersionCode);
                            um.putData("url", versionUrl);
                            um.putData("name", "umooc.apk");
                            um.setVersionName(versionName);

                            um.setVersionDesc(versionDesc);
                            um.putData("isForce", forceUpdate + "");
                            um.checkUpdate();
                        }
                    });
                    updateDialog.findViewById(R.id.umeng_update_id_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.cancel();
                        }
                    });
                }
            }

            @Override
            public void onUpgradeFail(String error) {

            }
        });
    }

    /**
     * Time of the last back press that showed the exit toast, in milliseconds; 0 until the first
     * press.
     */
    long lastBackPressTime = 0;

    /**
     * Every year key in mYearClasses, in list order. getCount, getPageTitle and getItem all index
     * into it, so it must be rebuilt before the adapter is notified.
     */
    ArrayList<Integer> allYears = new ArrayList<>();
    //获取我在做
    public synchronized void loadData() {
        mClassManager.requestProgress(new ClassManager.ClassManagerCallback() {

            @Override
            public void onCoursesRequestSucceed(ArrayList<StoreCourse> myCourse) {

            }
            @Override
            public void onCoursesRequestFail(String error) {

            }
            @Override
            public void onCourseProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> myClassProgress) {
                // The reset must come before getDoingData, which adds to applySum. Without it,
                // counts would build up across reloads.
                applySum = 0;
                //初始化没有申请的班级，小红点可以根据applySum的多少，判断是否设置为显示的状态
                getDoingData(myClassProgress);
                // The badge shows if any active class has pending applications. When the total is
                // 0 it turns INVISIBLE, so it still keeps its space.
                if(applySum!=0){
                    managHint.setVisibility(View.VISIBLE);
                }else{
                    managHint.setVisibility(View.INVISIBLE);
                }
                if (mYears==null){
                    mYears = new ArrayList<>();
                }else {
                    mYears.clear();
                }
                LEIApplication.getApplication().setYearClassesMap(mYearClasses);
                if (mYearClasses!=null){
                    // getDoingData puts exactly one key in each map, so the first key is that
                    // group's year.
                    for (HashMap<Integer, ArrayList<Classes>> integerArrayListHashMap : mYearClasses) {
                        mYears.add(integerArrayListHashMap.keySet().iterator().next());
                    }
                    // Sorts years ascending. Subtraction is enough for calendar-year values, for
                    // example 2024 - 2023 = 1.
                    Collections.sort(mYears, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer lhs, Integer rhs) {
                            return lhs - rhs;
                        }
                    });
                }
                // 得到所要的年份集合
                getAllYear(mYearClasses);
                // An empty allYears means no active class in any year, so the pager is hidden and
                // the empty page is shown.
                if (allYears.size() == 0) {
                    viewpage_parent.setVisibility(View.GONE);
                    null_loadpage.setVisibility(View.VISIBLE);
                    null_loadpage.showPagerView(LoadingPage.STATE_EMPTY);
                    // The hidden pager still learns that its pages are gone.
                    if (null != myPagerAdapter) {
                        myPagerAdapter.notifyDataSetChanged();
                    }
                } else {
                    null_loadpage.setVisibility(View.GONE);
                    viewpage_parent.setVisibility(View.VISIBLE);
                    // setupViewPager rebuilds the pages from the allYears filled just above.
                    if (null != mViewPager) {
                        setupViewPager();
                    }
                }
            }

            @Override
            public void onCourseProgressRequestFail(String error) {
                null_loadpage.setVisibility(View.VISIBLE);
                null_loadpage.showPagerView(LoadingPage.STATE_EMPTY);
            }

            @Override
            public void onPostScoreLineConfigSuccessed() {

            }

            @Override
            public void onPostScoreLineConfigFailed() {

            }

            @Override
            public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> value) {

            }

            @Override
            public void onRequsetCourseClassConfigFailed() {

            }
        });

    }

    @Override
    public void findView() {

        back_image = (ImageButton) findViewById(R.id.ib_leftview);
        right_image = (ImageButton) findViewById(R.id.ib_rightview);
        right_image.setVisibility(View.GONE);
        classManagerLayout = (RelativeLayout) findViewById(R.id.class_manager);
        classManagerLayout.setVisibility(View.VISIBLE);
        View classManagerTextView = findViewById(R.id.class_manager_textview);
        classManagerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The class-manager text opens ClassAllApActivity directly, without going through
                // onClick.
                startActivity(new Intent(MainActivity.this, ClassAllApActivity.class));
            }
        });
        managHint = (ImageView) findViewById(R.id.class_manager_hint);
        title = (TextView) findViewById(R.id.tv_midtext);
        title.setTextColor(getResources().getColor(R.color.text_main));
        title.setText("班级");
        back_image.setImageResource(R.drawable.main_menu_background);
        back_image.setOnClickListener(this);
        right_image.setOnClickListener(this);
        mHeaderImageView = (ImageView) findViewById(R.id.header_imageview);
        mHeaderImageView.setOnClickListener(this);
        findViewById(R.id.menu_item_myclass).setOnClickListener(this);
        findViewById(R.id.menu_item_course).setOnClickListener(this);
        findViewById(R.id.menu_item_homework).setOnClickListener(this);
        findViewById(R.id.menu_item_attendance).setOnClickListener(this);
        findViewById(R.id.menu_item_setting).setOnClickListener(this);
        mUserNameTextView = (TextView) findViewById(R.id.username_textview);
        orgName = (TextView) findViewById(R.id.org_text);
        findViewById(R.id.menu_message_layout).setOnClickListener(this);
        // 读取缓存中消息状态
        redPoint = (ImageView) findViewById(R.id.menu_message_unread);
        // The unread mark is saved per user id. Here it can only be switched on; the value false
        // is the default when nothing has been saved.
        boolean msgRed = SharedPreferencesUtils.getMsgRed(this, mUser.getUserID() + "", false);
        if (msgRed) {
            redPoint.setVisibility(View.VISIBLE);
        }
        null_loadpage = (LoadingPage) findViewById(R.id.loadpage_view);
        viewpage_parent = (LinearLayout) findViewById(R.id.viewpage_parent);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);
    }


    @Override
    public void onEvent(EMNotifierEvent event) {
        // Only new-message events are handled. The notifier posts the notification, and the
        // SHOWREDPOINT broadcast reaches this activity's own receiver. The receiver calls
        // showMsgRedp(true), which also saves the mark.
        switch (event.getEvent()) {
            case EventNewMessage:
                // 通知栏提示新消息
                EMMessage message = (EMMessage) event.getData();
                HXNotifier notifier = HXSDKHelper.getInstance().getNotifier();
                notifier.onNewMsg(message);
                sendBroadcast(new Intent(SHOWREDPOINT));
                break;
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUserNameTextView.setText(mUser.getName());
        orgName.setText(mUser.getOrg().getOrgName());
        if(mUser.getSex() == 1){
            mHeaderImageView.setImageResource(R.drawable.default_header_man);
        }else{
            mHeaderImageView.setImageResource(R.drawable.default_header_women);
        }

        // The listener is registered for EventNewMessage only, so onEvent never sees other event
        // types.
        EMChatManager.getInstance().registerEventListener(
                this,
                new
                        EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // The chat listeners added in onCreate go with this screen.
        EMGroupManager.getInstance().removeGroupChangeListener(mGroupChangeListener);
        EMChatManager.getInstance().removeConnectionListener(mConnectionListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), "再点一次退出~", Toast.LENGTH_SHORT).show();
            } else {
                ManagerFactory.managerFactory().classManager().saveYearClassCourseMapToDisk();
                ManagerFactory.managerFactory().classManager().destroy();
                moveTaskToBack(true);
                this.exitApp();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Used by the HIDE_MENU broadcast; it closes only when the left drawer is open.
     */
    private void hideMenu() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.header_imageview:
                UmengRecordUtil.getInstance().startRecord("person_info");
                Intent intent = new Intent(this, PersonalActivity.class);
                // mUser is passed together with "who" set to "me", so PersonalActivity gets the
                // signed-in user's own data.
                intent.putExtra("user", mUser);
                intent.putExtra("who", "me");
                startActivity(intent);
                break;
            case R.id.menu_item_myclass:
                UmengRecordUtil.getInstance().startRecord("UM_CLASS");
                // This item does not open a new screen: it reloads the class pages and closes the
                // drawer.
                loadData();
                mDrawerLayout.closeDrawers();
                break;
            case R.id.menu_item_course:
                UmengRecordUtil.getInstance().startRecord("UM_COURSE");
                startActivity(new Intent(this, MyCoursesActivity.class));
                break;
            case R.id.menu_item_homework:
                UmengRecordUtil.getInstance().startRecord("UM_HOMEWORK");
                Intent i = new Intent(this, WebActivity.class);
                i.putExtra("weburl", "http://apps.example//static/view/pages/homework.html");
                // The extra "clear" is sent as true along with the page url.
                i.putExtra("clear", true);
                startActivity(i);
                break;
            case R.id.menu_item_attendance:
                // 没有班级时无法进入考勤
                if (mYearClasses.isEmpty()) {
                    break;
                }
                Intent i1 = new Intent(this, AttendanceActivity.class);
                // Takes the first class of the first year group. getDoingData adds only non-empty
                // lists, so get(0) always has an element.
                i1.putExtra("class", mYearClasses.get(0).values().iterator().next().get(0));
                startActivity(i1);
                break;
            case R.id.menu_message_layout:
                UmengRecordUtil.getInstance().startRecord("UM_MESSAGE");
                // The unread mark is cleared and saved before the message screen opens.
                showMsgRedp(false);
                mDrawerLayout.closeDrawers();
                Intent i2 = new Intent(this, MessageActivity.class);
                startActivity(i2);
                break;
            case R.id.menu_item_setting:
                UmengRecordUtil.getInstance().startRecord("UM_SETTING");
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.ib_leftview:
                UmengRecordUtil.getInstance().startRecord("UM_OPENMENU");
                // The title-bar button only opens the drawer; it never closes it.
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the contact request to the main looper rather than running it inline, so callers from
     * group events and onCreate all queue the same way.
     */
    private void updateContact() {

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.err("updateContact");
                ContactLoader.getLoader(getBaseContext()).requestContacts(mUser.getUserID());
            }
        });
    }

    /**
     * On success, logOutTag is set first, so the disconnect that follows logout does not trigger a
     * second logout. Then the managers are reset, the login screen starts and the program
     * finishes. On error the failure is only logged and reported, and the screen stays.
     */
    private void logout() {
        LEIApplication.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        logOutTag = true;
                        ManagerFactory.managerFactory().performLogout();
                        startActivity(new Intent(getBaseContext(), LoginActivity.class));
                        LEIApplication.getInstance().finishProgram();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogUtil.err("error:"+errorMsg);
                MobclickAgent.reportError(MainActivity.this.getBaseContext(),
                        new Exception("logout:" + "error="+errorCode+", msg="+errorMsg)
                );
            }
        });
    }


    private class MyConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
            // Posts an empty runnable; a restored connection changes nothing on screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onDisconnected(final int error) {
            // Disconnects are ignored once logout has succeeded; otherwise the error code decides
            // the action on the UI thread.
            if (!logOutTag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == -1023) {
                            // 显示帐号已经被移除

                        } else if (error == -1014) {
                            // 显示帐号在其他设备登陆
                            Toast.makeText(MainActivity.this, "帐号在其他地方登录", Toast.LENGTH_SHORT).show();
                            logout();
                        } else {
                            // Any other code only logs whether the SDK still reports a logged-in
                            // session.
                            LogUtil.err("isLogin："+EMChat.getInstance().isLoggedIn());


                        }
                    }
                });
            }
        }
    }


    /**
     * Group changes that can change class membership reload the pages, and most of them also
     * refresh contacts. Each change posts its work to the UI thread.
     */
    private class MyGroupChangeListener implements GroupChangeListener {

        @Override
        public void onInvitationReceived(String groupId, String groupName, String inviter, final String reason) {
            // Reloads only when the invited group is already in the local group list; otherwise
            // the invitation is ignored.
            boolean hasGroup = false;
            for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
                if (group.getGroupId().equals(groupId)) {
                    hasGroup = true;
                    break;
                }
            }
            if (!hasGroup)
                return;
            runOnUiThread(new Runnable() {
                public void run() {
                    loadData();
                }
            });
        }

        @Override
        public void onInvitationAccpted(String groupId, String inviter, String reason) {


        }

        @Override
        public void onInvitationDeclined(String groupId, String invitee, String reason) {

        }

        @Override
        public void onUserRemoved(String groupId, String groupName) {
            // Being removed from a group can drop a class, so both the pages and the contact list
            // are refreshed.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadData();
                    updateContact();

                }

            });
        }

        @Override
        public void onGroupDestroy(String groupId, String groupName) {

            // A destroyed group is handled the same way as a removal.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadData();
                    updateContact();

                }
            });
        }

        @Override
        public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
            // Called when apply to join group
            LogUtil.err("");
        }

        @Override
        public void onApplicationAccept(String groupId, String groupName, String accepter) {
            // An accepted application can add a class, so pages and contacts are reloaded.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadData();
                    updateContact();

                }
            });
        }

        @Override
        public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {

        }
    }


    /**
     * Hiding uses GONE, so the mark takes no space. The state is saved under the user id, and
     * findView reads it back on the next start.
     */
    public void showMsgRedp(boolean show) {
        if (show) {
            redPoint.setVisibility(View.VISIBLE);
        } else {
            redPoint.setVisibility(View.GONE);
        }
        SharedPreferencesUtils.saveMsgRed(this, mUser.getUserID() + "", show);
    }

    @Override
    public void exitApp() {
        finish();
    }

    public void classManager(View v) {
        UmengRecordUtil.getInstance().startRecord("UM_CLASS_MANAGER");
        Intent intent = new Intent(this, ClassManagerActivity.class);
        // Passes the applySum from the last successful load, which is 0 if no load has finished
        // yet.
        intent.putExtra("applySum", applySum);
        startActivity(intent);
    }

    public interface OnItemClickCallback {
        void onClick(int position);
        void onSelectCourse(int courseId);
    }
    /**
     * The first call creates the adapter and binds the tabs. Later calls keep the adapter, rebuild
     * every page and broadcast the fragment's simple class name so the pages refresh. Both paths
     * restore the page that was showing, without animation.
     */
    private void setupViewPager() {
        int currentItem = mViewPager.getCurrentItem();
        if (null != myPagerAdapter) {
            myPagerAdapter.notifyDataSetChanged();
            sendBroadcast(new Intent(ClassListFragment.class.getSimpleName()));
            mViewPager.setCurrentItem(currentItem, false);
            return;
        }
        // Up to 10 pages on each side of the current page stay attached, so switching between
        // years does not rebuild them.
        mViewPager.setOffscreenPageLimit(10);
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(myPagerAdapter);
        // Tab labels come from getPageTitle and are refreshed when the adapter is notified.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(currentItem, false);
    }
    /**
     * Backed by allYears, which loadData rebuilds in place. Because getItemPosition returns
     * POSITION_NONE, each notifyDataSetChanged rebuilds every page.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            Bundle bundle = new Bundle();
            Fragment newFragment = ClassListFragment.newInstance();
            if (allYears.size() != 0) {
                bundle.putInt("year", allYears.get(i));
                newFragment.setArguments(bundle);
            }
            return newFragment;

        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = null;
            try {
                object = super.instantiateItem(container, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public int getCount() {
            return allYears.size() == 0 ? 0 : allYears.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return allYears.size() == 0 ? "" : "   " + allYears.get(position) + "年   ";
        }
    }
    // 获取某一年班级集合
    public ArrayList<Classes> getList(int year) {
        // Returns the stored list itself, not a copy. If several maps held the same year, the last
        // one would win. A year with no match gives a new empty list.
        ArrayList<Classes> classes = new ArrayList<>();
        if (mYearClasses.size() > 0) {
            for (int i = 0; i < mYearClasses.size(); i++) {
                HashMap<Integer, ArrayList<Classes>> map = mYearClasses.get(i);
                if (map.containsKey(year)) {
                    classes = map.get(year);
                }
            }
        }
        return classes;
    }

    /**
     * Clears first, then adds every key of every map in list order. Example: [{2023:[...]},
     * {2021:[...]}] gives allYears [2023, 2021], unsorted, unlike mYears.
     */
    public void getAllYear(ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses) {
        allYears.clear();
        if (yearClasses.size() > 0) {
            for (int i = 0; i < yearClasses.size(); i++) {
                HashMap<Integer, ArrayList<Classes>> yearMap = yearClasses.get(i);
                for (Map.Entry<Integer, ArrayList<Classes>> entry : yearMap.entrySet()) {
                    Integer key = entry.getKey();
                    allYears.add(key);

                }
            }
        }
    }

    /**
     * Keeps only classes with life 0 and adds their apply counts to applySum. Example:
     * {2023:[A(life 0, apply 2), B(life 1)]} and {2024:[C(life 1)]} give mYearClasses [{2023:[A]}]
     * and add 2. The 2024 group is dropped because no class in it is active.
     */
    private void getDoingData(ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses) {
        mYearClasses.clear();
        for (int i = 0; i < yearClasses.size(); i++) {
            HashMap<Integer, ArrayList<Classes>> doingMap = new HashMap<>();
            // Each incoming map is read as having a single year key; only its first key is used.
            int key = yearClasses.get(i).keySet().iterator().next();
            List<Classes> yearList = yearClasses.get(i).get(key);
            ArrayList<Classes> doingList = new ArrayList<>();
            for (Classes classes : yearList) {
                if (classes.getLife() == 0) {
                    applySum+= classes.getApplycount();
                    doingList.add(classes);
                }
            }
            if (doingList.size() != 0) {
                doingMap.put(key, doingList);
                mYearClasses.add(doingMap);
            }
        }

    }


    /**
     * Created on the main thread, so the delayed alias retry runs there. The retry sets only the
     * alias and passes null for the tags.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * What code used by the push alias retry, sent through mHandler.
     */
    private static final int MSG_SET_ALIAS = 1001;
    /**
     * Set only after a successful logout; MyConnectionListener reads it so it ignores disconnects
     * from then on.
     */
    private boolean logOutTag; //登出标记
    /**
     * Code 0 logs success. Code 6002 schedules a retry of the same alias after 1000 * 60 = 60000
     * ms. Any other code is only logged, with no retry.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
            }
            LogUtil.err(logs);
        }
    };
}
