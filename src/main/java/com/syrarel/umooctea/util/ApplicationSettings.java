/*
 * Names the SharedPreferences files and the keys stored in them: device token, login name,
 * password and token, user id, student and class details, settings switches, store timestamps and
 * a new-feature flag. The class also holds a few client hint prefixes and an auto-sync switch key.
 * Only string constants are declared. SHARED_USER_PREFERNECE_NAME is the one field that is not
 * final, and it starts with the same value as the application preference name. Until some code
 * reassigns it, user-level and application-level keys therefore land in the same preferences file.
 * The tutorial-version key carries a suffix inside the key string itself. Changing that suffix
 * means values saved under the old key are no longer read.
 */
package com.syrarel.umooctea.util;

/**
 * Most key values share a common prefix, so each key must differ in its tail to avoid two settings
 * overwriting each other in the same preferences file. Note that both ACCOUNT_PASSWORD and
 * USER_PWD are declared as separate keys. Storing a password under one key is not seen through the
 * other.
 */
public class ApplicationSettings {
	/*************************** SharedPreference ********************************************************/
	/******** 基础SharedPreference名称 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_NAME = "BankAppSharedPreference";

	/******** 用户基础SharedPreference名称 ********/
	public static String SHARED_USER_PREFERNECE_NAME = "BankAppSharedPreference";

	/******** 基础Key:设备TOKEN ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_DEVICE_TOKEN = "BankAppSharedPreferenceKeyDeviceToken";

	/******** 基础Key:用户登录名称 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_LOGIN_NAME = "BankAppSharedPreferenceKeyAccountLoginName";

	/******** 基础Key:用户登录密码 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_PASSWORD = "BankAppSharedPreferenceKeyAccountPassword";

	/******** 基础Key:用户登录标签 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_TOKEN = "BankAppSharedPreferenceKeyAccountToken";

	/******** 基础Key:用户登录标识 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_ID = "BankAppSharedPreferenceKeyAccountUserId";
	
	/******** 基础Key:用户名称 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_NAME = "BankAppSharedPreferenceKeyAccountUserName";
	
	/******** 基础Key:是否是第一次启动应用 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_FIRST_LOGIN = "BankAppSharedPreferenceKeyFirstLogin";

	/******** 基础Key:教程数据版本 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_TUTORIAL_VERSION = "BankAppSharedPreferenceKeyTurorialVersion2.0.3";
	
	/******** 基础Key:检测更新 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_UPDATE = "BankAppSharedPreferenceKeyUpdate";
	
	/******** 基础Key:用户登录是否学生 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_STU = "BankAppSharedPreferenceKeyStu";
	
	/******** 基础Key:用户学号 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_STU_NUMBER = "BankAppSharedPreferenceKeyStuNumber";
	
	/******** 基础Key:用户班级名称 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_CLASS_NAME = "BankAppSharedPreferenceKeyClassName";
	
	/******** 基础Key:用户班级标识 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_CLASS_ID = "BankAppSharedPreferenceKeyClassID";
	
	/******** 基础Key:学校 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_SCHOOL = "BankAppSharedPreferenceKeySchool";
	
	/******** 基础Key:密码 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_PWD = "BankAppSharedPreferenceKeyPWD";
	
	/******** 基础Key:班级审核状态 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_USER_CLASS_STATUS = "BankAppSharedPreferenceKeyClassStatus";
	
	/******** 基础Key-用户SharedPreference:课程商店闪存参数，接口请求参数标识 ********/
	public static final String SHARED_USER_PREFERNECE_KEY_COURSE_SYNC_DATE = "BankAppSharedPreferenceKeySettingSyncDate";
	
	/******** 基础Key-用户SharedPreference:测试课程 ********/
	public static final String SHARED_USER_PREFERNECE_KEY_COURSE_LEARNING = "BankAppSharedPreferenceKeyCourseLearning";
	
	/******** 基础Key-用户SharedPreference:设置字体 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_FONT = "BankAppSharedPreferenceKeySettingFont";
			
	/******** 基础Key-用户SharedPreference:设置通知 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_NOTIFICATION = "BankAppSharedPreferenceKeySettingNotification";
			
	/******** 基础Key-用户SharedPreference:设置语音 ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_VOICE = "BankAppSharedPreferenceKeySettingVoice";
	
	/******** 基础Key-用户SharedPreference:设置WiFi ********/
	public static final String SHARED_APPLICATION_PREFERNECE_KEY_SETTING_WIFI = "BankAppSharedPreferenceKeySettingWifi";
	
	/******** 基础Key:用户SharedPreference:我的资源课程闪存值key ********/
	public static final String SHARED_USER_PREFERNECE_KEY_MY_STORE_TIMESTAMP = "BankAppSharedPreferenceKeyMyStoreTimestamp";
	
	/******** 基础Key:用户SharedPreference:教材超市闪存值key ********/
	public static final String SHARED_USER_PREFERNECE_KEY_STORE_TIMESTAMP = "BankAppSharedPreferenceKeyStoreTimestamp";
	
	/******** 基础Key-用户SharedPreference:新特性标识1 ********/
	public static final String SHARED_NEW_FEATURE_1 = "SharedPreferenceKeyNewFeature1";
	
	/***************************客户端配置相关参数  start ******************************************/
	public static final String LESSON_DOWNLOAD_FIRST_REMIND = "LessonDownloadRemind_";
    /**
     * Unlike the full keys above, these three values and LESSON_DOWNLOAD_FIRST_REMIND end in an
     * underscore. They are not complete key names on their own.
     */
    public static final String NEW_FEATURE = "hint_new_";
    public static final String HINT_SETTING= "hint_setting_";
	/**
	 * This one is indented with a tab where the two above use spaces. The value still follows the
	 * same underscore-ending form.
	 */
	public static final String HINT_MORE= "hint_more_";
	/***************************客户端配置相关参数  end ******************************************/
	
	
	
	//同步开关
	public static final String AUTO_SYNC_ON_WIFI = "AUTO_SYNC_ON_WIFI";
}
