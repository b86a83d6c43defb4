/*
 * An immutable contact holding the id, display name, login name, role and sex copied from a parsed
 * user; its fields are set only in the constructor.
 */
package com.syrarel.umooctea.contact.model;

import java.io.Serializable;

/**
 * 联系人（环信用户名即 userID）
 */
public class ContactUser implements Serializable {
    /**
     * ContactModel.getUser compares this id, as text, with the username it is given.
     */
    private int userID;
    private String name;
    private String userName;
    private int role;
    private int sex;

    public ContactUser(int userID, String name, String userName, int role, int sex) {
        this.userID = userID;
        this.name = name;
        this.userName = userName;
        this.role = role;
        this.sex = sex;
    }

    public int getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public int getRole() {
        return role;
    }

    public int getSex() {
        return sex;
    }
}
