package com.syrarel.umooctea.myclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.syrarel.cordova.WebActivity;
import com.syrarel.cordova.listener.CourseListener;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.SelectCourseActivity;
import com.syrarel.umooctea.attendance.model.Attendance;
import com.syrarel.umooctea.attendance.ui.Attendance1Activity;
import com.syrarel.umooctea.attendance.ui.AttendanceActivity;
import com.syrarel.umooctea.attendance.util.AttendanceUtil;
import com.syrarel.umooctea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.group.ui.activity.ShakeGroupActivity;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.activity.ChatActivity;
import com.syrarel.umooctea.mycourses.manager.ClassManager;
import com.syrarel.umooctea.mycourses.manager.CourseManager;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.umooctea.util.UmengRecordUtil;
import com.syrarel.umooctea.vote.ui.activity.VoteHistoryListActivity;

import java.util.ArrayList;

public class MyClassAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<Classes> mClassList = new ArrayList<Classes>();
	private Context mContext;
	private LayoutInflater inflater;
	private int year;
	private CourseManager mCourseManager;
	private PopupWindow popupWindow;
	private Classes mOptClass;

	public MyClassAdapter(Context context, int year) {
		this.mActivity = (Activity) context;
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		mCourseManager = ManagerFactory.managerFactory().courseManager();
		this.year = year;
	}

	public void setRefresh(ArrayList<Classes> classList) {
		mClassList = classList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mClassList.size() == 0 ? 0 : mClassList.size();
	}

	@Override
	public Object getItem(int position) {
		return mClassList.size() == 0 ? null : mClassList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.class_item_layout, null);
			holder.className = (TextView) convertView
					.findViewById(R.id.classname);
			holder.classCode = (TextView) convertView
					.findViewById(R.id.classcode);
			holder.stuNum = (TextView) convertView
					.findViewById(R.id.classtudentsize);
			holder.classSche = (TextView) convertView
					.findViewById(R.id.currentcourse);
			holder.chat_unreadCon = (TextView) convertView
					.findViewById(R.id.chat_unreadcount);
			holder.apply_unreadCon = (TextView) convertView
					.findViewById(R.id.apply_unreadcount);
			holder.schedule_rel = (RelativeLayout) convertView
					.findViewById(R.id.class_schedule_rel);
			holder.chat_rel = (RelativeLayout) convertView
					.findViewById(R.id.class_chat_rel);
			holder.apply_rel = (RelativeLayout) convertView
					.findViewById(R.id.class_apply_rel);
			holder.details_rel = (RelativeLayout) convertView
					.findViewById(R.id.class_details_rel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 给View设置属性
		final Classes myClass = mClassList.get(position);
		holder.className.setText(myClass.getClassname());
		holder.classCode.setText("" + myClass.getCode());
		int size = myClass.getStudents();
		holder.stuNum.setText(size + " 学生");

		String yearClassKey = String.format("%s;%d", year, myClass.getClassID());
		String courseID = getCourseID(yearClassKey);

		if (courseID == null) {
			holder.classSche.setText("未查看课程进度成绩");
		} else {
			StoreCourse course = ManagerFactory.managerFactory()
					.courseManager().getStoreCourse(courseID);
			if (course != null) {
				holder.classSche.setText(course.getTitle());
			} else {
				holder.classSche.setText("未查看课程进度成绩");
			}
		}

		Log.i("Class对象==", myClass.toString());

		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(myClass.getGroupID());
		if (conversation.getUnreadMsgCount() > 0) {
			holder.chat_unreadCon
					.setText("" + conversation.getUnreadMsgCount());
			holder.chat_unreadCon.setVisibility(View.VISIBLE);
		} else {
			holder.chat_unreadCon.setVisibility(View.GONE);
		}

		if (myClass.getApplycount() > 0) {
			holder.apply_unreadCon.setVisibility(View.VISIBLE);
			holder.apply_unreadCon.setText("" + myClass.getApplycount());
		} else {
			holder.apply_unreadCon.setVisibility(View.GONE);
		}

		holder.schedule_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myClass.getLife() != 1) {
					setSche(year, myClass);
				} else {
					ToastUtil.showToast(mActivity, "已归档的班级不能查看进度成绩!");
				}
			}
		});

		holder.chat_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myClass.getLife() != 1) {
					UmengRecordUtil.getInstance().startRecord(
							"UM_CHAT_GROUP");
					
					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("chatType", 2);
					intent.putExtra("class", myClass);
					mContext.startActivity(intent);
				} else {
					ToastUtil.showToast(mActivity, "已归档的班级不能群聊!");
				}
			}
		});

		final Attendance attendance = AttendanceUtil
				.getAttendanceNotsendBroadcast(myClass.getClassID());

		if (attendance != null) {
			holder.apply_unreadCon.setVisibility(View.VISIBLE);
			holder.apply_unreadCon.setText("" + 1);
		} else {
			holder.apply_unreadCon.setVisibility(View.GONE);
			holder.apply_unreadCon.setText("" + 0);
		}

		holder.apply_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 友盟统计
				UmengRecordUtil.getInstance().startRecord(
						"UM_CLASS_TOOLS");
				
				View contentView = inflater.inflate(
						R.layout.class_tools_layout, null);

				if (attendance != null) {
					contentView.findViewById(R.id.attendance_new_hint)
							.setVisibility(View.VISIBLE);
				}
				contentView.findViewById(R.id.pop_dm).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dissmissPopupWindow();
								// 友盟统计
								UmengRecordUtil.getInstance().startRecord(
										"UM_CLASS_TOOLS_ATTENDANCE");
								
								if (attendance != null) {
									Intent intent = new Intent(mContext,
											Attendance1Activity.class);
									intent.putExtra("class", myClass);
									intent.putExtra("attendance", attendance);
									mContext.startActivity(intent);
								} else {
									Intent intent = new Intent(mContext,
											AttendanceActivity.class);
									intent.putExtra("class", myClass);
									mContext.startActivity(intent);
								}
							}
						});

				contentView.findViewById(R.id.pop_fz).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dissmissPopupWindow();
								// 友盟统计
								UmengRecordUtil.getInstance().startRecord(
										"UM_CLASS_TOOLS_GROUP");
								Intent intent = new Intent(mActivity,
										ShakeGroupActivity.class);
								intent.putExtra("myClass", myClass);
								mContext.startActivity(intent);
							}
						});

				contentView.findViewById(R.id.pop_tp).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 友盟统计
								UmengRecordUtil.getInstance().startRecord(
										"UM_CLASS_TOOLS_VOTE");
								Intent intent = new Intent(mActivity,
										VoteHistoryListActivity.class);
								intent.putExtra("myClass", myClass);
								mContext.startActivity(intent);
								dissmissPopupWindow();
							}
						});

				contentView.findViewById(R.id.pop_test).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mActivity,
										TestSubmitedActivity.class);
								intent.putExtra("myClass", myClass);
								mContext.startActivity(intent);
								dissmissPopupWindow();
							}
						});

				createPopupWindow(contentView, v);
			}
		});

		holder.details_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 友盟统计
				UmengRecordUtil.getInstance().startRecord(
						"UM_CLASS_DETAIL");
				
				Intent classDetailIntent = new Intent(mContext,
						ClassDetailsActivity.class);
				ClassDetailsActivity.mClass = myClass;
				mContext.startActivity(classDetailIntent);

			}
		});

		return convertView;
	}

	public void createPopupWindow(View contentView, View v) {
		dissmissPopupWindow();

		popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		int[] location = new int[2];
		v.getLocationInWindow(location);

		int width = v.getWidth();
		popupWindow.getContentView().measure(
				View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int ph = popupWindow.getContentView().getMeasuredHeight();
		int pw = popupWindow.getContentView().getMeasuredWidth();

		final WindowManager windowManager = ((MainActivity) mContext)
				.getWindowManager();
		windowManager.getDefaultDisplay();

		LinearLayout line = (LinearLayout) contentView
				.findViewById(R.id.ll_conview);
		line.setBackgroundResource(R.drawable.message_popupwindow_up);
		// 弹窗水平居中于点击的控件上方
		int v_x = location[0] + width / 2 - pw / 2;
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, v_x, location[1]
				- ph + MetrisUtil.pixel2Dip(mContext, 10.0f));

		ScaleAnimation sa = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.0f);
		sa.setDuration(300);
		AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
		aa.setDuration(300);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(aa);
		set.addAnimation(sa);
		contentView.startAnimation(set);
	}

	public void dissmissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	private void setSche(final int mYear, final Classes mClass) {
		if (mClass.getStudents() == 0) {
			ToastUtil.showToast(mActivity, "当前班级还没有学生");
		} else {
			UmengRecordUtil.getInstance().startRecord(
					"UM_PROGRESS");

			ClassManager classManager = ManagerFactory.managerFactory()
					.classManager();
			String key = String.format("%s;%d", "" + mYear, mClass.getClassID());
			if (classManager.getYearClassCourseMap().containsKey(key)) {
				String courseID = ""
						+ classManager.getYearClassCourseMap()
								.get(key).get("courseID").intValue();
				int lessonIndex = classManager
						.getYearClassCourseMap().get(key).get("lessonIndex");

				CourseListener.setClassCourseLesson(courseID,
						mClass.getClassID(), lessonIndex, mYear);

				Intent i = new Intent(mContext, WebActivity.class);
				i.putExtra("weburl",
						"https://apps.course-platform.example//static/view/pages/progress.html");
				i.putExtra("clear", true);
				mContext.startActivity(i);

			} else {
				Intent i = new Intent(mContext, SelectCourseActivity.class);
				i.putExtra("classid", mClass.getClassID());
				i.putExtra("year", mYear);
				i.putExtra("clazz", mClass);
				mContext.startActivity(i);
			}
		}
	}

	private String getCourseID(String key) {
		ClassManager classManager = ManagerFactory.managerFactory()
				.classManager();
		if (classManager.getYearClassCourseMap().containsKey(key)) {
			String courseID = ""
					+ classManager.getYearClassCourseMap()
							.get(key).get("courseID").intValue();
			return courseID;
		}
		return null;
	}

	class ViewHolder {
		TextView className;
		TextView classCode;
		TextView stuNum;
		TextView classSche;
		TextView chat_unreadCon;
		TextView apply_unreadCon;
		RelativeLayout schedule_rel;
		RelativeLayout chat_rel;
		RelativeLayout apply_rel;
		RelativeLayout details_rel;
	}

}
