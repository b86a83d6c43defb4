/*
 * A named group of contacts, filled by its caller through the live list from getUsers, as
 * ContactLoader does while parsing.
 */
package com.syrarel.umooctea.contact.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人分组（管理员、教师、班级……）
 */
public class ContactGroup {
    private String name;
    private List<ContactUser> users = new ArrayList<ContactUser>();

    public ContactGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ContactUser> getUsers() {
        return users;
    }
}
