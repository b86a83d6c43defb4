/*
 * Maps one row of the local user table (contacts and message senders) through the xUtils Table
 * annotation. Every column has a plain getter and setter with no checks or conversion. Role and
 * sex are stored as bare ints whose codes are not defined here.
 */
package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 本地用户表（联系人、消息发送者）
 */
@Table(name = "u_user_tab")
public class UserInfo {
    /**
     * id and userID are separate columns set by separate setters, so nothing here ties a row's id
     * to the user's userID.
     */
    private int id;
    private int userID;
    private String userName;
    private String name;
    private String email;
    private String studentID;
    private String telphone;
    private int role;
    private int sex;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStudentID() {
        return studentID;
    }

    public void setStudentID(String studentID) {
        this.studentID = studentID;
    }

    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
