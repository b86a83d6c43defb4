/*
 * Lists the members of a chat group as avatar and name cells, built from a list of ContactUser and
 * the group's EMGroup. When the signed-in user, taken from the host GroupDetailsActivity's mUser,
 * owns the group, getCount adds one cell after the members. getView draws an add-member icon in
 * that cell, and getItem returns null for it. Entries that are null, or that carry the
 * unknown-user name, are drawn with the signed-in user's own role, sex and name.
 */
package com.syrarel.umooctea.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.message.activity.GroupDetailsActivity;
import com.syrarel.umooctea.message.utils.UserUtils;

import java.util.List;

/**
 * 群聊信息中的ListView适配器
 *
 */
public class GroupDetailsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private EMGroup group;
    public List<ContactUser> contacts;
    public GroupDetailsAdapter(Context mContext,
                               List<ContactUser> contacts, EMGroup group) {
        this.mContext = mContext;
        this.group = group;
        this.contacts = contacts;
        this.inflater = LayoutInflater.from(mContext);
    }

    /**
     * Clears the previous list in place before swapping in the new one; nothing here notifies the
     * list view, so the caller must call notifyDataSetChanged afterwards.
     */
    public void setContacts(List<ContactUser> contacts) {
        if (this.contacts != null) {
            this.contacts.clear();
        }
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        // the group owner gets an extra "add member" cell at the end
        return contacts == null ? 0 : group.getOwner().equals(
                ((GroupDetailsActivity) mContext).mUser.getUserID()) ? contacts.size() + 1 :
                contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // For an owner with 3 members, position 3 is the add-member cell and yields null, while
        // positions 0 to 2 yield members.
        return contacts != null && position != contacts.size() ? contacts
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_groupdetails_item,
                    parent, false);
        }
        // A holder is attached the first time a view without a tag is bound; later binds of the
        // same recycled view reuse it.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        }
        // The owner test is repeated for each row to match getCount: a non-owner never reaches
        // position contacts.size(), so every row is a member.
        if (!group.getOwner().equals(
                ((GroupDetailsActivity) mContext).mUser.getUserID())) {
            setPerinfo(position, holder);
        } else {
            if (position != contacts.size()) {
                setPerinfo(position, holder);
            } else {
                holder.icon.setImageResource(R.drawable.message_addper_selector);
                // Clears any name left on a recycled row.
                holder.name.setText("");
            }
        }
        return convertView;
    }

    private void setPerinfo(int position, ViewHolder holder) {
        ContactUser user = contacts.get(position);
        int role;
        int sex;
        String name;
        // Null entries and the unknown-user placeholder name both fall back to the signed-in
        // user's profile, so those cells show the viewer's own avatar and name.
        if (user == null) {
            UserInfo mUser = ((GroupDetailsActivity) mContext).mUser;
            role = mUser.getRole();
            sex = mUser.getSex();
            name = mUser.getName();
        } else if ("未知用户".equals(user.getName())) {
            UserInfo mUser = ((GroupDetailsActivity) mContext).mUser;
            role = mUser.getRole();
            sex = mUser.getSex();
            name = mUser.getName();
        } else {
            role = user.getRole();
            sex = user.getSex();
            name = user.getName();
        }
        UserUtils.setUserAvatar(role, sex, holder.icon);
        holder.name.setText(name);
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
    }

}
