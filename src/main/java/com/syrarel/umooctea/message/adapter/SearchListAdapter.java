/*
 * Shows a flat list of ContactUser search results, each row with an avatar picked from role and
 * sex and the user's name. The rows use the same layout as ContactListAdapter's user rows. The
 * host Context must be a SelectContactActivity, because getCount reads its mGroupID.
 */
package com.syrarel.umooctea.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.message.activity.SelectContactActivity;
import com.syrarel.umooctea.message.utils.UserUtils;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Public and read directly by position; a null list gives zero rows, but getItem and getView
     * expect it to be non-null once rows exist.
     */
    public List<ContactUser> searchList;
    private String groupId;

    public SearchListAdapter(Context mContext, List<ContactUser> searchList) {
        this.mContext = mContext;
        this.searchList = searchList;
        this.inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        groupId = ((SelectContactActivity) mContext).mGroupID;
        return searchList == null ?  0 : searchList.size();
    }

    @Override
    public Object getItem(int position) {
        return searchList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_item_item,
                    parent, false);
            // The background is set only when a view is inflated; recycled rows keep it, so each
            // view gets it once.
            convertView.setBackground(mContext.getResources().getDrawable(R.drawable.tab_bg_preselector));
        }
        // The holder is stored as the tag so that a recycled row skips the findViewById lookups.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.userIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.rightView = (ImageView) convertView.findViewById(R.id.rightview);
            convertView.setTag(holder);
        }

        UserUtils.setUserAvatar(searchList.get(position).getRole(),
                searchList.get(position).getSex(),
                holder.userIcon);
        holder.userName.setText(searchList.get(position).getName());
        return convertView;
    }

    class ViewHolder {
        ImageView userIcon;
        ImageView rightView;
        TextView userName;
    }
}
