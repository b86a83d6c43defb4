/*
 * The screen shows two lists over the same contact model. The expandable contact list shows while
 * the search box is blank, and a flat list of name matches shows while it has text. Taps add or
 * toggle user ids in checkedUsers. confirm then picks one of three paths: one user with no group
 * id opens a single chat directly. Otherwise the ids go to MessageManager, either to create a
 * temporary group or to add them to mGroupID, and both outcomes come back through one callback.
 */
package com.syrarel.umooctea.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMGroup;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.contact.model.ContactGroup;
import com.syrarel.umooctea.contact.model.ContactModel;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.message.adapter.ContactListAdapter;
import com.syrarel.umooctea.message.adapter.SearchListAdapter;
import com.syrarel.umooctea.message.manager.MessageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择联系人：发起聊天（一人为单聊，多人为临时群聊），或向群聊（"groupId"）添加成员
 */
public class SelectContactActivity extends BaseActivity implements TextWatcher {

    /**
     * 已选联系人的userID
     */
    public Set<String> checkedUsers = new HashSet<String>();
    /**
     * Null when starting a new chat; when set, confirm adds members to this group instead of
     * creating a chat.
     */
    public String mGroupID;

    private ContactModel mContact;
    private ContactListAdapter mContactAdapter;
    private SearchListAdapter mSearchAdapter;
    private ExpandableListView mContactListView;
    private ListView mSearchListView;
    private EditText mSearchEdit;
    private View mConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        mGroupID = getIntent().getStringExtra("groupId");
        mContact = ContactLoader.getLoader(this).getContact();
        findView();
    }

    @Override
    public void findView() {
        ((TextView) findViewById(R.id.tv_midtext)).setText("选择联系人");
        findViewById(R.id.ib_leftview).setOnClickListener(this);
        mConfirm = findViewById(R.id.tv_confirm);
        ((TextView) mConfirm).setText(R.string.msg_confirm);
        mConfirm.setVisibility(View.VISIBLE);
        mConfirm.setOnClickListener(this);
        mSearchEdit = (EditText) findViewById(R.id.et_search);
        mSearchEdit.addTextChangedListener(this);

        mContactListView = (ExpandableListView) findViewById(R.id.elv_contact);
        mContactAdapter = new ContactListAdapter(this);
        mContactListView.setAdapter(mContactAdapter);
        // The contact model is loaded once in onCreate, and both the list and the search read this
        // same instance.
        mContactAdapter.myNotify(mContact);
        mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Ids are stored as strings, made by concatenating the user id with "".
                String userID = ((ContactUser) mContactAdapter.getChild(groupPosition, childPosition)).getUserID() + "";
                // remove returns false when the id was not selected, so one tap selects and a
                // second tap deselects.
                if (!checkedUsers.remove(userID)) {
                    checkedUsers.add(userID);
                }
                mContactAdapter.notifyDataSetChanged();
                return true;
            }
        });

        mSearchListView = (ListView) findViewById(R.id.lv_search);
        mSearchAdapter = new SearchListAdapter(this, new ArrayList<ContactUser>());
        mSearchListView.setAdapter(mSearchAdapter);
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A search tap only adds and never deselects. Clearing the text then triggers
                // afterTextChanged, which switches back to the contact list.
                checkedUsers.add(mSearchAdapter.searchList.get(position).getUserID() + "");
                mSearchEdit.setText("");
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty after trimming.
        String key = s.toString().trim();
        if (key.length() == 0) {
            mSearchListView.setVisibility(View.GONE);
            mContactListView.setVisibility(View.VISIBLE);
            // Refreshing here makes choices made in search show as checked in the contact list.
            mContactAdapter.notifyDataSetChanged();
            return;
        }
        List<ContactUser> result = new ArrayList<ContactUser>();
        for (ContactGroup group : mContact.getGroups()) {
            for (ContactUser user : group.getUsers()) {
                // The match is a case-sensitive substring of the name, and users with no name are
                // skipped. A user in two contact groups is listed twice, but tapping either adds
                // the same id.
                if (user.getName() != null && user.getName().contains(key)) {
                    result.add(user);
                }
            }
        }
        // The adapter's public list is replaced, not copied.
        mSearchAdapter.searchList = result;
        mSearchAdapter.notifyDataSetChanged();
        mContactListView.setVisibility(View.GONE);
        mSearchListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
            case R.id.tv_confirm:
                confirm();
                break;
            default:
                break;
        }
    }

    private void confirm() {
        if (checkedUsers.isEmpty()) {
            Toast.makeText(this, "请选择联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        // The order of a HashSet is unspecified, so the member order passed on is arbitrary.
        List<String> usernames = new ArrayList<String>(checkedUsers);
        // One selected user with no group id opens a single chat. One user with a group id still
        // takes the add-member path below.
        if (mGroupID == null && usernames.size() == 1) {
            startActivity(new Intent(this, ChatActivity.class).putExtra("chatType", 1)
                    .putExtra("userId", usernames.get(0)));
            finish();
            return;
        }
        // Disabled to stop a second submit; only the failure callback enables it again.
        mConfirm.setEnabled(false);
        MessageManager.ChatGroupCallback callback = new MessageManager.ChatGroupCallback() {
            @Override
            public void onCreateGroupSuccessed(EMGroup emGroup) {
                // In add-member mode the screen just closes, and GroupDetailsActivity reloads the
                // members in its onResume.
                if (mGroupID == null) {
                    startActivity(new Intent(SelectContactActivity.this, ChatActivity.class)
                            .putExtra("chatType", 2).putExtra("groupId", emGroup.getGroupId()));
                }
                finish();
            }

            @Override
            public void onCreateGroupFailed() {
                mConfirm.setEnabled(true);
                // The same callback serves both modes, so the failure text is chosen by whether a
                // group id was given.
                Toast.makeText(SelectContactActivity.this, mGroupID == null ? "创建群聊失败" : "添加成员失败",
                        Toast.LENGTH_SHORT).show();
            }
        };
        MessageManager messageManager = new MessageManager(this);
        if (mGroupID != null) {
            messageManager.addUserToGroup(usernames, callback, null, mGroupID);
        } else {
            messageManager.createConversation(usernames, callback, null);
        }
    }
}
