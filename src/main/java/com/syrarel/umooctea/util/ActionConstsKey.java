package com.syrarel.umooctea.util;

/**
 * Log边界类
 * 
 */
public class ActionConstsKey {
	/*** 登录日志 **/
    public static final int LOG_ACTION_LOGINLOG_INT = 1;
    /*** 注册日志 **/
    public static final int LOG_ACTION_REGISTER_INT = 23;
    /*** 注销日志 **/
    public static final int LOG_ACTION_LOGOUTLOG_INT = 19;
    /*** 在线购买日志 **/
    public static final int LOG_ACTION_ONLINESHOPPING_INT = 21;
    /*** 激活课程日志 **/
    public static final int LOG_ACTION_ACTIVITECOURSE_INT = 22;
    /*** 设置模块状态日志 **/
    public static final int LOG_ACTION_SETMODULESTATE_INT = 20;
    
    /*** 设置专注 **/
    public static final int LOG_ACTION_SETFOCUS_INT = 4;
    /*** 设置自主学习 **/
    public static final int LOG_ACTION_SETINDEPENDENT_INT = 5;
    
    /*** 查看作业 **/
    public static final int LOG_ACTION_ASSIGNHOMEWORK_INT = 6;
    /*** 查看作业练习 **/
    public static final int LOG_ACTION_CORRECTHOMEWORK_INT = 7;

    /*** 添加练习（新建练习） **/
    public static final int LOG_ACTION_ADDNEWEXAM_INT = 8;
    /*** 添加练习试卷 **/
    public static final int LOG_ACTION_ADDNEWPAPER_INT = 9;
    /*** 布置考试 **/
    public static final int LOG_ACTION_ASSIGNEXAM_INT = 10;
    /*** 考场阅卷 **/
    public static final int LOG_ACTION_MARKEXAM_INT = 11;
    /*** 发布资源 **/
    public static final int LOG_ACTION_PUBLISHRESOURCE_INT = 12;
    /*** 添加新的场所活动 **/
    public static final int LOG_ACTION_ADDNEWUNITACTIVITY_INT = 13;
    /*** 添加新批注 **/
    public static final int LOG_ACTION_ADDNEWREMARK_INT = 14;
    /*** 发布消息 **/
    public static final int LOG_ACTION_PUBLISHMESSAGE_INT = 15;
    /*** 回复消息 **/
    public static final int LOG_ACTION_REPLYMESSAGE_INT = 16;
    /*** 发表话题 **/
    public static final int LOG_ACTION_PUBLISHTOPIC_INT = 17;
    /*** 参与交流讨论 **/
    public static final int LOG_ACTION_REPLYTOPIC_INT = 18;
    
    /***班级学习进度日志 **/
    public static final int LOG_ACTION_CLASSSTUDYPROGRESS_INT = 2;
    /***单元详细进度日志 **/
    public static final int LOG_ACTION_UNITDETAILPROGRESS_INT = 3;
    
    /*** 学生端新增日志1——学生新增作业分享数量 **/
    public static final int LOG_ACTION_HOMEWORKSHAREDETAIL_INF = 24;
    /*** 教师端新增日志3——活动内容详细 **/
    public static final int LOG_ACTION_CONTENTDETAIL_INF = 28;
    /*** 教师端新增日志6——教学分析中的作业、考试分析 **/
    public static final int LOG_ACTION_EXAMANALYZE_INF = 26;
    /*** 教师端新增日志7——作业考试举报 **/
    public static final int LOG_ACTION_EXAMREPORT_INF = 27;
    /*** 保存作业 **/
    public static final int LOG_ACTION_SAVEHOMEWORK_INF = 25;
    
    /*** 纸质教材-保存用户最后一次作答**/
	public static final int LOG_ACTION_SAVEPAPERANSWER_INF = 31;	
	/*** 纸质教材-打开纸质教材**/
	public static final int LOG_ACTION_OPENPAPER_INF = 30;
	/*** 系统消息**/
	public static final int LOG_ACTION_ADDMESSAGE_INF = 29;
	
	/*** 完善个人信息**/
	public static final int LOG_ACTION_UPDATESTUDENTINFO_INF = 32;
	/*** 课程安排**/
	public static final int LOG_ACTION_PLANCALENDAR_INF = 33;
	/*** 退出班级**/
	public static final int LOG_ACTION_QUITCLASS_INF = 34;
	/*** 学习报告**/
	public static final int LOG_ACTION_STUDYREPORT_INF = 35;
	/*** 开始学习（报名）**/
	public static final int LOG_ACTION_STARTSTUDY_INF = 36;
	/*** 加入班级**/
	public static final int LOG_ACTION_JOINCLASS_INF = 37;
	/*** 提交作业**/
	public static final int LOG_ACTION_SUBMITWORK_INF = 38;
	/*** 学习时长统计**/
	public static final int LOG_ACTION_COUNTSTUDYTIME_INF = 39;
}
