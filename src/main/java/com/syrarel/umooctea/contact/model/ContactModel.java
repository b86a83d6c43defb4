/*
 * All contact groups of the current user, with lookups that turn a username into a contact,
 * display name or numeric id.
 */
package com.syrarel.umooctea.contact.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户的全部联系人，按分组
 */
public class ContactModel {
    private List<ContactGroup> groups = new ArrayList<ContactGroup>();

    public List<ContactGroup> getGroups() {
        return groups;
    }

    /**
     * 按环信用户名（userID）查找联系人，没有时返回null
     */
    public ContactUser getUser(String emUsername) {
        for (ContactGroup group : groups) {
            for (ContactUser user : group.getUsers()) {
                // The int id is turned into text to compare with the username; if an id appears in
                // several groups, the first match in group order wins.
                if ((user.getUserID() + "").equals(emUsername)) {
                    return user;
                }
            }
        }
        return null;
    }

    public String getNickName(String emUsername) {
        ContactUser user = getUser(emUsername);
        // Falls back to a fixed placeholder name when no contact matches.
        return user == null ? "未知用户" : user.getName();
    }

    public int getUserId(String emUsername) {
        ContactUser user = getUser(emUsername);
        // -1 means no contact matched.
        return user == null ? -1 : user.getUserID();
    }
}
