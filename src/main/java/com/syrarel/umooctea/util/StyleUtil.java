/*
 * Holds layout sizes and colors for the course learning page as static state. initialize converts
 * the margin and spacing from dip to pixels and sets the text size, and checkSettingUpdate can
 * later replace the text size from a stored font setting. Until initialize runs, margin, spacing
 * and text size read as 0.
 */
package com.syrarel.umooctea.util;

import android.content.Context;
import android.content.SharedPreferences;

public class StyleUtil {
    private static final int COURSE_LEARN_PAGE_MARGIN_DIP = 10;
    private static final int COURSE_LEARN_PAGE_SPACING_DIP = 5;
    private static final int COURSE_LEARN_PAGE_TEXT_SIZE_DIP = 17;
    private static final int COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP = 20;

    /**
     * Pixel values filled by initialize; every caller reads the same static copy.
     */
    private static int mCourseLearnPageMargin = 0;
    private static int mCourseLearnPageSpacing = 0;
    private static float mCourseLearnPageTextSize = 0.0f;

    /**
     * 完成一些比较胖的初始化
     */
    public static void initialize(Context context) {
        mCourseLearnPageMargin = MetrisUtil.dip2Pixel(context, COURSE_LEARN_PAGE_MARGIN_DIP);
        mCourseLearnPageSpacing = MetrisUtil.dip2Pixel(context, COURSE_LEARN_PAGE_SPACING_DIP);
        // The text size is stored as the dip number itself, not converted through dip2Pixel like
        // the margin and spacing.
        mCourseLearnPageTextSize = COURSE_LEARN_PAGE_TEXT_SIZE_DIP;
    }

    public static int getLearnPageMargin() {
        return mCourseLearnPageMargin;
    }

    public static int getLearnPageSpacing() {
        return mCourseLearnPageSpacing;
    }

    public static float getLearnPageLineSpacing() {
        return 4.0f;
    }

    /**
     * Colors are ARGB ints with full alpha.
     */
    public static int getLearnPageTextColor() {
        return 0xFF555555;
    }

    public static int getLearnPageLinkTextColor() {
        return 0xFF2E9D5A;
    }

    public static int getLearnPageCorrectTextColor() {
        return 0xFF2E9D5A;
    }

    public static int getLearnPageWrongTextColor() {
        return 0xFFB33A3E;
    }

    public static int getLearnPageSelectedTextColor() {
        return 0xFF2771B3;
    }

    public static float getLearnPageTextSize() {
        return mCourseLearnPageTextSize;
    }

    public static float getLearnPageButtonTextSize() {
        // Returns the constant 20 directly, unaffected by initialize or the font setting.
        return COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP;
    }

    public static void checkSettingUpdate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "BankAppSharedPreference", Context.MODE_PRIVATE);
        // A missing key reads as 1. Position 0 gives 16, 1 gives 17 and 2 gives 18, while any
        // other stored value leaves the current size unchanged.
        int fontPos = preferences.getInt(
                "BankAppSharedPreferenceKeySettingFont", 1);
        if (fontPos == 0) {
            mCourseLearnPageTextSize = 16.0f;
        } else if (fontPos == 1) {
            mCourseLearnPageTextSize = 17.0f;
        } else if (fontPos == 2) {
            mCourseLearnPageTextSize = 18;
        }
    }
}
