/*
 * Feeds an ExpandableListView of contact groups and their users from a ContactModel. Each group
 * row shows the group name, a group avatar and an expand or collapse arrow. Each user row shows
 * the name, an avatar chosen by role and sex, and a checked or unchecked mark. The model arrives
 * through myNotify; until then there are no groups. The host Context must be a
 * SelectContactActivity: getGroupCount copies that activity's checkedUsers set and mGroupID on
 * each call, and getChildView reads the copied set, so the marks follow the selection as of the
 * last count.
 */
package com.syrarel.umooctea.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.contact.model.ContactGroup;
import com.syrarel.umooctea.contact.model.ContactModel;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.message.activity.SelectContactActivity;
import com.syrarel.umooctea.message.utils.UserUtils;

import java.util.List;
import java.util.Set;

/**
 * 联系人中的ListView适配器
 *
 */
public class ContactListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    public List<String> groupList;
    public List<List<String>> childList;
    private ContactModel mContact;
    /**
     * Holds the activity's own set, not a copy of it; entries are strings, so getChildView turns
     * each user id into a string before looking it up.
     */
    private Set<String> checkedUsers;
    /**
     * Scratch values for the row being drawn; each getChildView call overwrites them before use.
     */
    private int role;
    private int sex;
    private String groupId;

    /**
     * Replaces the whole model and makes the list re-query counts and views; passing null empties
     * the list, since getGroupCount then returns 0.
     */
    public void myNotify(ContactModel mContact) {
        this.mContact = mContact;
        notifyDataSetChanged();
    }

    public ContactListAdapter(Context mContext) {
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
    }


    @Override
    public int getGroupCount() {
        // Re-read on every count so that a change to the activity's selection shows at the next
        // redraw; the cast throws ClassCastException for any other host.
        checkedUsers = ((SelectContactActivity) mContext).checkedUsers;
        groupId = ((SelectContactActivity) mContext).mGroupID;
        return mContact == null ? 0 : mContact.getGroups().size();
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // A null group entry counts as zero children instead of failing.
        return mContact != null && mContact.getGroups().get(groupPosition) != null ? mContact.getGroups().get(groupPosition).getUsers().size()
                : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Valid only while a model is set and the position is in range; this method has no
        // fallback for either.
        return mContact.getGroups().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mContact.getGroups()
                .get(groupPosition).getUsers().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Ids are the positions themselves, so a child id is unique only within its group: child 2
        // of group 0 and child 2 of group 1 both report 2.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;
        // A row is inflated only when the list offers no recycled view; the holder kept as the tag
        // spares repeated findViewById calls on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_contact_group_item, null);
            holder = new GroupHolder();
            holder.group_icon = (ImageView) convertView
                    .findViewById(R.id.contact_group_icon);
            holder.group_name = (TextView) convertView
                    .findViewById(R.id.tv_role);
            holder.foldview= (ImageView) convertView.findViewById(R.id.ib_unfold_per);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // Every bound field is reset on each call, because a recycled row still shows the previous
        // group's icon, name and arrow.
        UserUtils.setGroupAvatar(mContact.getGroups().get(groupPosition).getName(),holder.group_icon);
        holder.group_name.setText(mContact.getGroups().get(groupPosition).getName());
        if (isExpanded) {
            holder.foldview.setImageResource(R.drawable.icon_listview_expand_on);
        } else {
            holder.foldview.setImageResource(R.drawable.icon_listview_expand_off);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_item_item,
                    null);
            holder = new ChildHolder();
            holder.iv_icon = (ImageView) convertView
                    .findViewById(R.id.iv_icon);
            holder.tv_name = (TextView) convertView
                    .findViewById(R.id.tv_name);
            holder.rightview = (ImageView) convertView
                    .findViewById(R.id.rightview);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        ContactUser userInfo= mContact.getGroups().get(groupPosition).getUsers().get(childPosition);
        holder.tv_name.setText(userInfo.getName());
        // Concatenating an empty string makes the lookup key a String, whatever type getUserID
        // returns, so id 42 is looked up as "42".
        boolean checked = checkedUsers.contains(userInfo.getUserID() + "");
        holder.rightview.setImageResource(checked ? R.drawable.cho : R.drawable.uncho);
        role = userInfo.getRole();
        sex = userInfo.getSex();
        UserUtils.setUserAvatar(role, sex, holder.iv_icon);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }


    class GroupHolder {
        ImageView group_icon;
        TextView group_name;
        ImageView foldview;
    }

    class ChildHolder {
        ImageView iv_icon;
        ImageView rightview;
        TextView tv_name;
    }
}
