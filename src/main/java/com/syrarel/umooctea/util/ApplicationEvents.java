/*
 * Defines the string identifiers that name application events: course, class, download, login,
 * spoken-work, voting and grouping actions. A few entries are keys or markers rather than actions,
 * such as the video file path key and the sync record start and end markers. The class and its
 * nested QuestionStoreEvent class hold only public static final String values and have no
 * behavior, so whatever records or compares events depends on these exact values. Most values
 * repeat the constant's own name, but some differ. The class-message id holds a value beginning
 * with LOOK, the person-info id is lower case, and the question-store menu id carries a
 * QUESTION_STORE prefix. Compare against the constant, not against a literal built from its name.
 */
package com.syrarel.umooctea.util;

/**  
 * @ClassName: ApplicationEvents
 * @Description: 事件id
 * 
 */
public class ApplicationEvents {
	/**
	 * 添加笔记
	 */
	public static final String APPLICATION_EVENT_ID_ADD_NOTE = "ADD_NOTE";

	/**
	 * 激活课程
	 */
	public static final String APPLICATION_EVENT_ID_ACTIVATE_COURSE = "ACTIVATE_COURSE";
	
	/**
	 * 开课
	 */
	public static final String APPLICATION_EVENT_ID_COURSE_OPEN = "COURSE_OPEN";
	
	/**
	 * 添加同步课程
	 */
	public static final String APPLICATION_EVENT_ID_COURSE_SYNC = "COURSE_SYNC";
	
	/**
	 * 购买课程
	 */
	public static final String APPLICATION_EVENT_ID_COURSE_PAY = "COURSE_PAY";
	
	/**
	 * Unlike its neighbours this id has no description. Its value is the bare token shown, and its
	 * position after the purchase id implies no link to course purchase.
	 */
	public static final String APPLICATION_EVENT_ID_LOOK_DETAIL = "LOOK_DETAIL";
	
	/**
	 * 参加班级
	 */
	public static final String APPLICATION_EVENT_ID_JOIN_CLASS = "JOIN_CLASS";
	
	/**
	 * 退出班级
	 */
	public static final String APPLICATION_EVENT_ID_EXIT_CLASS = "EXIT_CLASS";
	
	/**
	 * 查看班级消息
	 */
	public static final String APPLICATION_EVENT_ID_CLASS_MESSAGE = "LOOK_CLASS_MESSAGE";
	
	/**
	 * 发送班级消息
	 */
	public static final String APPLICATION_EVENT_ID_SEND_CLASS_MESSAGE = "SEND_CLASS_MESSAGE";
	
	/**
	 * 下载开始
	 */
	public static final String APPLICATION_EVENT_ID_DOWNLOAD_BEGIN = "DOWNLOAD_BEGIN";
	/**
	 * 下载结束
	 */
	public static final String APPLICATION_EVENT_ID_DOWNLOAD_END = "DOWNLOAD_END";
	/**
	 * 下载失败
	 */
	public static final String APPLICATION_EVENT_ID_DOWNLOAD_FAIL = "DOWNLOAD_FAIL";
	
	/**
	 * 注册
	 */
	public static final String APPLICATION_EVENT_ID_REGISTER = "REGISTER";
	/**
	 * 登录
	 */
	public static final String APPLICATION_EVENT_ID_LOGIN = "LOGIN";
	/**
	 * 课程练习
	 */
	public static final String APPLICATION_EVENT_ID_COURSE_PRACTISE = "COURSE_PRACTISE";
	/**
	 * 课程情景对话
	 */
	public static final String APPLICATION_EVENT_ID_COURSE_ROLE_PLAY = "COURSE_ROLE_PLAY";
	
	/**开始录音**/
	public static final String APPLICATION_EVENT_ID_SPOKEN_WORK_RECORD = "SPOKEN_WORK_RECORD";
	
	/**情景对话提交**/
	public static final String APPLICATION_EVENT_ID_SPOKEN_WORK_SUBMIT = "SPOKEN_WORK_SUBMIT";
	
	/**专注开始录音失败**/
	public static final String SpeechEvaluator_EVENT_ID_START_FAIL = "SpeechEvaluator_EVENT_ID_START_FAIL";
	
	/**
	 * 友盟自定义事件格式异常事件
	 **/
	public static final String UMENG_COURSE_PARSE_EXCEPTION = "COURSE_PARSE_EXCEPTION";
	
	/**
	 * 登陆成功
	 */
	public static final String Login_Success="Login_Success" ;
	/**
	 * 登陆失败
	 */
	public static final String Login_Fail="Login_Fail" ;
	/**
	 * 视频文件路径key
	 */
	public static final String VIDEO_FILE_PATH_KEY="filePath" ;
	/**
	 * 下载暂停
	 */
	public static final String LESSON_DOWNLOAD_PAUSE = "LESSON_DOWNLOAD_PAUSE";
	
	/**
	 *  同步记录开始时间
	 */
	public static final String SYNC_RECORD_START_TIME = "SYNC_RECORD_START_TIME";
	
	/**
	 *  同步记录结束时间
	 */
	public static final String SYNC_RECORD_END_TIME = "SYNC_RECORD_END_TIME";
	
	/**
	 * 课程开始
	 */
	public static final String APPLICATION_EVENT_ID_LESSON_DOWNLOAD_BEGIN = "LESSON_DOWNLOAD_BEGIN";
	/**
	 * 课程 下载结束
	 */
	public static final String APPLICATION_EVENT_ID_LESSON_DOWNLOAD_END = "LESSON_DOWNLOAD_END";
	/**
	 * 课程 下载失败
	 */
	public static final String APPLICATION_EVENT_ID_LESSON_DOWNLOAD_FAIL = "LESSON_DOWNLOAD_FAIL";
	
	/** 友盟在线统计id **/
	public static final String UM_COURSE = "UM_COURSE" ;
	
	/** 友盟在线统计进度id **/
	public static final String UM_PROGRESS = "UM_PROGRESS" ;
	
	/** 友盟在线统计开启右侧菜单 **/
	public static final String UM_OPENMENU = "UM_OPENMENU" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS = "UM_CLASS" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_MANAGER = "UM_CLASS_MANAGER" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_APPLY = "UM_CLASS_APPLY" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_DETAIL = "UM_CLASS_DETAIL" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_ARCHIVE = "UM_CLASS_ARCHIVE" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_TOOLS = "UM_CLASS_TOOLS" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_TOOLS_GROUP = "UM_CLASS_TOOLS_GROUP" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_TOOLS_ATTENDANCE = "UM_CLASS_TOOLS_ATTENDANCE" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CLASS_TOOLS_VOTE = "UM_CLASS_TOOLS_VOTE" ;
	
	/** 友盟在线统计id **/
	public static final String UM_HOMEWORK = "UM_HOMEWORK" ;
	
	/** 友盟在线统计id **/
	public static final String UM_MESSAGE = "UM_MESSAGE" ;
	
	/** 友盟在线统计id **/
	public static final String UM_CHAT_GROUP= "UM_CHAT_GROUP" ;
	
	/** 友盟在线统计id **/
	public static final String UM_SETTING= "UM_SETTING" ;
	
	/** 友盟在线统计id **/
	public static final String UM_Person_info= "person_info" ;
	
	
	/** 友盟在线统计id **/
	public static final String UM_MESSAGE_SEND= "UM_MESSAGE_SEND" ;
	
	/** 友盟在线统计id **/
	public static final String UM_MESSAGE_SUCCESS= "UM_MESSAGE_SUCCESS" ;
	
	/** 友盟在线统计id **/
	public static final String UM_MESSAGE_FAIL= "UM_MESSAGE_FAIL" ;
	
	/**
	 * The vote ids below use values identical to their constant names. Changing a value, not just
	 * a name, changes the event name that any stored or reported data was keyed on.
	 */
	public static final String LEITEA_VOTE_RELEASE="LEITEA_VOTE_RELEASE";//发布新投票

	/**
	 * This marks entering the new-vote screen, separate from the plain RELEASE id above, which
	 * marks the publish action itself. The two are distinct so opening the screen and actually
	 * publishing can be told apart.
	 */
	public static final String LEITEA_VOTE_RELEASE1="LEITEA_VOTE_RELEASE1";//进入发布新投票界面

	/**
	 * This id covers the list of votes still in progress. The ALLLIST id below covers the full
	 * list shown within a vote's detail.
	 */
	public static final String LEITEA_VOTE_ONGOING="LEITEA_VOTE_ONGOING";//进行中的投票
	
	public static final String LEITEA_VOTE_ALLLIST="LEITEA_VOTE_ALLLIST";//详情中的所有
	
	/**
	 * This id covers the per-item (per stage) view of a vote. Its value, like the others, must
	 * stay unique among all ids in this class.
	 */
	public static final String LEITEA_VOTE_ITEMNAME="LEITEA_VOTE_ITEMNAME";//不同环节
	
	public static final String LEITEA_VOTE_DETAIL="LEITEA_VOTE_DETAIL";//详情

	/**
	 * This id covers deleting a vote.
	 */
	public static final String LEITEA_VOTE_DELETE="LEITEA_VOTE_DELETE";//删除
	
	/**
	 * The group ids follow the same rule as the vote ids: each value equals its constant name.
	 * They cover creating, editing, listing and viewing a single group.
	 */
	public static final String LEITEA_GROUP_CREATE="LEITEA_GROUP_CREATE";//创建分组
	public static final String LEITEA_GROUP_UPDATE="LEITEA_GROUP_UPDATE";//修改分组
	public static final String LEITEA_GROUP_LIST="LEITEA_GROUP_LIST";//所有分组
	/**
	 * This is the last group id. Question-store ids live in the nested class below rather than at
	 * top level.
	 */
	public static final String LEITEA_GROUP_DETAIL="LEITEA_GROUP_DETAIL";//分组详情
	/**
	 * @ClassName: QuestionStoreEvent
	 * @Description: 试题库页面相关事件
	 * 
	 */
	public static final class QuestionStoreEvent {
		/**
		 * 试题库菜单点击
		 */
		public static final String ON_MENU_CLICK = "QUESTION_STORE_MENU_CLICK";
		/**
		 * 进入试题练习事件
		 */
		public static final String ON_ENTER_QUESTION_PRACTICE = "ON_ENTER_QUESTION_PRACTICE";
		/**
		 * 收藏试题事件
		 */
		public static final String ON_COLLECT_QUESTION = "ON_COLLECT_QUESTION";
		/**
		 * 查看试题练习报告事件
		 */
		public static final String ON_LOOK_QUESTION_REPORT = "ON_LOOK_QUESTION_REPORT";
	}
}
