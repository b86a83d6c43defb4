/*
 * Maps user role, sex, group name and notice name to avatar images or display labels. Each method
 * picks its output from fixed values alone and keeps no state.
 */
package com.syrarel.umooctea.message.utils;

import android.widget.ImageView;

import com.syrarel.umooctea.R;

public class UserUtils {

    /**
     * 设置用户头像
     *
     * @param role   9：学生，其他使用默认头像
     * @param sex    0：女
     * @param avatar
     */
    public static void setUserAvatar(int role, int sex, ImageView avatar) {
        // Role 9 gets the student pictures. Every other role falls to the default headers, and in
        // both cases sex 0 picks the female image and any other value the male one.
        switch (role) {
            case 9:
                avatar.setImageResource(sex == 0 ? R.drawable.int_stu_famale : R.drawable.int_stu_male);
                break;
            default:
                avatar.setImageResource(sex == 0 ? R.drawable.default_header_women_normal: R.drawable.default_header_man_normal);
                break;
        }
    }

    /**
     * 设置组头像
     *
     * @param groupName
     * @param imageView
     */
    public static void setGroupAvatar(String groupName, ImageView imageView) {
        // "管理员" (administrator) and "教师" (teacher) get their own icons, and any other name, null
        // included, gets the generic group icon.
        if ("管理员".equals(groupName)) {
            imageView.setImageResource(R.drawable.contact_manager);
        } else if ("教师".equals(groupName)) {
            imageView.setImageResource(R.drawable.contact_tea);
        } else {
            imageView.setImageResource(R.drawable.group_icon);
        }
    }

    /**
     * 设置系统消息组头像
     *
     * @param msgName
     * @param imageView
     */
    public static void setSysNoticeAvatar(String msgName, ImageView imageView) {
        // All three branches set the same sys_msg image, so the notice name does not change the
        // result.
        if ("考试通知".equals(msgName)) {
            imageView.setImageResource(R.drawable.sys_msg);
        } else if ("作业通知".equals(msgName)) {
            imageView.setImageResource(R.drawable.sys_msg);
        } else {
            imageView.setImageResource(R.drawable.sys_msg);
        }
    }

    public static String getSex(int sex) {
        return sex == 0 ? "女" : "男";
    }

    public static String getRole(int role) {
        // 8 gives teacher and 9 gives student. Every other value, 0 included, gives administrator.
        return role == 8 ? "教师" : role == 9 ? "学生" : "管理员";
    }

}
