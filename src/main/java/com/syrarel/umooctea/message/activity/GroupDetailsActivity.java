/*
 * onCreate reads the current user and the group id. onResume rebuilds the member list from the
 * locally cached group and sets a new adapter each time, so members added in SelectContactActivity
 * show up on return. A grid position equal to the member count is taken as the add-member cell.
 * Delete-and-exit runs MessageManager.deleteGroup on a background thread, then returns RESULT_OK
 * so that ChatActivity closes too.
 */
package com.syrarel.umooctea.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.activity.PersonalActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.contact.model.ContactModel;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.adapter.GroupDetailsAdapter;
import com.syrarel.umooctea.message.manager.MessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊信息：成员（群主可添加成员），删除并退出
 */
public class GroupDetailsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public UserInfo mUser;
    private String mGroupID;
    private GroupDetailsAdapter mAdapter;
    private GridView mGridView;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        mUser = ManagerFactory.managerFactory().accountManager().getUser();
        mGroupID = getIntent().getStringExtra("groupId");
        findView();
    }

    @Override
    public void findView() {
        mTitle = (TextView) findViewById(R.id.tv_midtext);
        findViewById(R.id.ib_leftview).setOnClickListener(this);
        findViewById(R.id.btn_exit_grp).setOnClickListener(this);
        mGridView = (GridView) findViewById(R.id.gv_members);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EMGroup group = EMGroupManager.getInstance().getGroup(mGroupID);
        // If the group is not cached locally, the grid stays empty and no adapter is set.
        if (group == null) {
            return;
        }
        ContactModel contact = ContactLoader.getLoader(this).getContact();
        List<ContactUser> contacts = new ArrayList<ContactUser>();
        for (String member : group.getMembers()) {
            // getUser may give null for a member who is not a contact; that entry stays in the
            // list so positions keep matching the members, and taps on it are ignored.
            contacts.add(contact.getUser(member));
        }
        mTitle.setText(ChatActivity.getGroupTitle(group));
        mAdapter = new GroupDetailsAdapter(this, contacts, group);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 4 members, positions 0 to 3 are members and position 4 opens SelectContactActivity
        // in add-member mode for this group.
        if (position == mAdapter.contacts.size()) {
            startActivity(new Intent(this, SelectContactActivity.class).putExtra("groupId", mGroupID));
        } else if (mAdapter.contacts.get(position) != null) {
            startActivity(new Intent(this, PersonalActivity.class).putExtra("user",
                    mAdapter.contacts.get(position)));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
            case R.id.btn_exit_grp:
                // The button is disabled so a second tap cannot start another delete while the
                // thread runs.
                v.setEnabled(false);
                new Thread() {
                    public void run() {
                        // setResult and finish run only after deleteGroup returns on this
                        // background thread.
                        new MessageManager(GroupDetailsActivity.this).deleteGroup(mGroupID);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                }.start();
                break;
            default:
                break;
        }
    }
}
