/*
 * Lists the classes of one year in a ListView backed by MyClassAdapter, taking them from the
 * hosting MainActivity through getList. A broadcast whose action is this class's simple name makes
 * it re-read that list into the adapter. Pulling to refresh asks the activity to reload its data
 * when the network is connected. The receiver follows the hosting activity through the attach and
 * detach callbacks.
 */
package com.syrarel.umooctea.myclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.util.ToastUtil;

import java.util.ArrayList;

public class ClassListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private ArrayList<Classes> mList = new ArrayList<>();
    private MyClassAdapter mAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MainActivity mActivity;
    private int mYear;
    private BroadcastReceiver mClassChangedReceiver;


    /**
     * Does nothing until onCreateView has built the adapter.
     */
    public void notifyDataChanged() {
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aatestliview, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.secondary);
        swipeRefreshLayout.setOnRefreshListener(this);
        listView = (ListView) view.findViewById(R.id.cardList);
        // The adapter gets mYear, which is already set because onCreate runs before onCreateView.
        mAdapter = new MyClassAdapter(getActivity(), mYear);
        listView.setAdapter(mAdapter);
        getData();
        return view;
    }

    public static ClassListFragment newInstance() {
        ClassListFragment fragment = new ClassListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A retained page is attached to the new activity after a rotation without onCreate
        // running again, so it takes the new activity and registers its receiver there.
        mActivity = (MainActivity) context;
        // On first creation onAttach runs before onCreate, so the receiver is still null here and
        // onCreate does the registering.
        if (null != mClassChangedReceiver) {
            mActivity.registerReceiver(mClassChangedReceiver, new IntentFilter(getClass().getSimpleName()));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // The "year" argument is read on every creation, so pages the pager rebuilds with their
        // saved state keep their year.
        mYear = getArguments().getInt("year");
        if (null == savedInstanceState) {
            setRetainInstance(true);
        }
        mClassChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores broadcasts until the view exists. After that it re-reads the year's list
                // from the activity rather than reusing mList.
                if (null != mAdapter) {
                    mAdapter.setRefresh(mActivity.getList(mYear));
                }
            }
        };
        IntentFilter mainFilter = new IntentFilter(getClass().getSimpleName());
        // Registered on the activity, so onDetach unregisters it there as well.
        mActivity.registerReceiver(mClassChangedReceiver, mainFilter);
    }

    /**
     * Needs both mActivity and mAdapter, so it is called only from onCreateView, after the adapter
     * is made.
     */
    public void getData() {
        mList = mActivity.getList(mYear);
        mAdapter.setRefresh(mList);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onRefresh() {
        // The spinner stops at once, without waiting for loadData.
        swipeRefreshLayout.setRefreshing(false);
        if (CommonUtils.isNetWorkConnected(getActivity())) {
            mActivity.loadData();
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.networkerror));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the adapter's current data each time the page comes back.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        // Unregisters from the activity that onAttach or onCreate registered on, so the receiver
        // does not stay on a departed activity.
        super.onDetach();
        if (null != mClassChangedReceiver) {
            mActivity.unregisterReceiver(mClassChangedReceiver);
        }
    }
}
