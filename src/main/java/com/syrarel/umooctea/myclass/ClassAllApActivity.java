/*
 * Shows the current user's class applications in a pull-to-refresh list and opens one in
 * ClassApplyListActivity when it is tapped. onCreate binds the views in findView and then sets the
 * title and listeners in initData, which depends on those views already being found. Every
 * onResume shows the loading state and fetches the list through StudentManager. Its callback stops
 * both refresh spinners, then either shows the empty page or hides the loading page and hands the
 * new list to the adapter. After a successful non-empty fetch, the activity and the adapter share
 * one list object, and the item click reads from it.
 */
package com.syrarel.umooctea.myclass;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.group.ui.view.LoadingPage;

import java.util.ArrayList;
import java.util.List;

/*
 * 全部加入班级申请 <p>
 */

public class ClassAllApActivity extends BaseActivity {
    // Title
    private ImageButton back_view;
    private TextView mid_title;

    private SwipeRefreshLayout swipeRefreshLayout; // 下拉刷新
    /**
     * Pull-to-refresh inside the loading page's empty view, taken from LoadingPage in findView, so
     * the user can retry while the list is hidden.
     */
    private SwipeRefreshLayout nullRefresh;
    private LoadingPage loadingPage; // 加载页面
    private ListView allapplylistview;
    private ClassAllApAdapter classAllApAdapter;
    private List<AllApplyBean> mAllApplyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classallaplist);
        findView();
        initData();
    }

    @Override
    protected void findView() {
        back_view = (ImageButton) findViewById(R.id.ib_leftview);
        mid_title = (TextView) findViewById(R.id.tv_midtext);

        // 下拉刷新
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh1,
                R.color.refresh2, R.color.refresh3, R.color.refresh4);

        // 加载页面
        loadingPage = (LoadingPage) findViewById(R.id.loading_pager);

        allapplylistview = (ListView) findViewById(R.id.allapplylistview);

        classAllApAdapter = new ClassAllApAdapter(ClassAllApActivity.this);
        allapplylistview.setAdapter(classAllApAdapter);

        // Must come after loadingPage is found; initData later attaches a listener to this, so
        // findView has to run first.
        nullRefresh = loadingPage.getNullRefresh();
        nullRefresh.setColorSchemeResources(R.color.refresh1, R.color.refresh2,
                R.color.refresh3, R.color.refresh4);
    }

    @Override
    protected void initData() {
        // Title
        back_view.setImageResource(R.drawable.public_title_backview);
        mid_title.setText("加退班申请");

        loadingPage.setEmpText("可以尝试下拉刷新当前页面获取数据!");

        back_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nullRefresh
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Waits 3000 ms before fetching when the empty page is pulled; the spinner
                        // keeps turning until the callback stops it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getAllApplyData();
                            }
                        }, 3000);
                    }
                });

        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pulling the list itself fetches at once, with no delay.
                        getAllApplyData();
                    }
                });

        allapplylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bean is sent as an extra under the key applyBean, so the target screen must
                // read that key.
                Intent intent = new Intent(ClassAllApActivity.this, ClassApplyListActivity.class);
                // The position indexes mAllApplyList, which is the same list the adapter shows.
                intent.putExtra("applyBean", mAllApplyList.get(position));
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first display and on every return, for example after coming back from the
        // detail screen, so the list is reloaded each time.
        loadingPage.showPagerView(LoadingPage.STATE_LOADING);
        getAllApplyData();

    }

    /**
     * 获取数据
     */
    public void getAllApplyData() {

        StudentManager studentManager = new StudentManager(
                ClassAllApActivity.this);

        // mUser comes from BaseActivity, and its user id selects whose applications are fetched.
        studentManager.getAllApplyList(mUser.getUserID(),
                new StudentManager.AllApplyManagerCallBack() {

                    @Override
                    public void getAllApplySuccessed(
                            List<AllApplyBean> allApplyList) {

                        // Each branch and the failure path stop both spinners, because either one
                        // may have started the fetch.
                        if (allApplyList.size() == 0) {
                            nullRefresh.setRefreshing(false);
                            swipeRefreshLayout.setRefreshing(false);

                            loadingPage.setVisibility(View.VISIBLE);
                            // An empty result leaves mAllApplyList and the adapter as they were;
                            // only the loading page is made visible with its empty state.
                            loadingPage.showPagerView(LoadingPage.STATE_EMPTY);
                        } else {
                            nullRefresh.setRefreshing(false);
                            swipeRefreshLayout.setRefreshing(false);
                            loadingPage.setVisibility(View.GONE);
                            // Replaces the list rather than merging: the old list is dropped and
                            // the adapter is given this same object.
                            mAllApplyList = allApplyList;
                            classAllApAdapter.setRefresh(mAllApplyList);
                        }
                    }

                    @Override
                    public void getAllApplyFailed() {
                        nullRefresh.setRefreshing(false);
                        swipeRefreshLayout.setRefreshing(false);

                        loadingPage.setVisibility(View.VISIBLE);
                        // Failure shows the same empty page as an empty result, so the user sees
                        // the pull-to-retry hint.
                        loadingPage.showPagerView(LoadingPage.STATE_EMPTY);
                    }
                });
    }
}
