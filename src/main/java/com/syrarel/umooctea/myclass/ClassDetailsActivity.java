/*
 * Shows one class's settings from the static mClass and lets the user change them, sending each
 * change to the server through MyClassManager and updating the screen and mClass only when the
 * server call succeeds. Name, code, year and courses are edited in other activities, whose results
 * come back through onActivityResult. The create date is picked in a date dialog, and the join,
 * exit, answer and redo switches are toggled in place by sending the flipped value. Archiving and
 * deleting are confirmed in a dialog; on success they broadcast "classupdate" and close the
 * screen. The class's life value decides whether the editable rows are enabled.
 */
package com.syrarel.umooctea.myclass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.TimeUtil;
import com.syrarel.umooctea.util.ToastUtil;

import java.util.Date;

public class ClassDetailsActivity extends BaseActivity {
	private ImageButton back_view;
	private TextView title, classname, classcode, createtime, year,
			classcourse, text_archive;
	private RelativeLayout createtime_rel, classname_rel, classcode_rel,
			year_rel, archive_rel, course_rel;
	private ImageView join, exit, answer, reexe, bbs;

	private Button delete_btn;
	private String classID, userID;

	/**
	 * Must be assigned before this activity starts, because findView and initData read it at once.
	 * Every successful edit writes its new value back into this same object, so any code holding
	 * the same reference sees the change.
	 */
	public static Classes mClass;
	private ClassDetailsActivity mActivity;
	/**
	 * Life value cached by initData. showArchiveDialog branches on it: 0 offers archiving and any
	 * other value offers unarchiving. The archive callbacks update it after the server call.
	 */
	private int classLife;

	/**
	 * Set in findView to a listener that calls setEditable, so an archive change enables or
	 * disables the rows.
	 */
	private ArchiveChangeListener archiveChangeListener;

	/**
	 * REQUEST_* are request codes for startActivityForResult. RESULT_* are the result codes the editor
	 * screens must return. onActivityResult checks only resultCode, never requestCode.
	 */
	public static final int REQUEST_UPDATE_CLASSNAME = 0;
	public static final int RESULT_UPDATE_CLASSNAME = 1;
	public static final int REQUEST_UPDATE_CLASSCODE = 2;
	public static final int RESULT_UPDATE_CLASSCODE = 3;
	public static final int REQUEST_UPDATE_CLASSYEAR = 4;
	public static final int RESULT_UPDATE_CLASSYEAR = 5;
	public static final int REQUEST_UPDATE_COURSE = 6;
	public static final int RESULT_UPDATE_COURSE = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_details);
		// Must run before findView, which registers mActivity as the back button's click listener.
		mActivity = this;
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		classname_rel = (RelativeLayout) findViewById(R.id.detail_classname_rel);
		classcode_rel = (RelativeLayout) findViewById(R.id.detail_classcode_rel);
		archive_rel = (RelativeLayout) findViewById(R.id.detail_archive_rel);
		createtime_rel = (RelativeLayout) findViewById(R.id.detail_createtime_rel);
		year_rel = (RelativeLayout) findViewById(R.id.detail_year_rel);
		course_rel = (RelativeLayout) findViewById(R.id.detail_course_rel);

		classname = (TextView) findViewById(R.id.detail_classname);
		classcode = (TextView) findViewById(R.id.detail_classcode);
		createtime = (TextView) findViewById(R.id.detail_createtime);
		classcourse = (TextView) findViewById(R.id.detail_classcourse);
		year = (TextView) findViewById(R.id.detail_year);
		text_archive = (TextView) findViewById(R.id.text_archive);
		join = (ImageView) findViewById(R.id.detail_join);
		exit = (ImageView) findViewById(R.id.detail_eixt);
		answer = (ImageView) findViewById(R.id.detail_answer);
		reexe = (ImageView) findViewById(R.id.detail_reexe);
		bbs = (ImageView) findViewById(R.id.detail_bbs);

		delete_btn = (Button) findViewById(R.id.detail_classdelete);

		classname_rel.setOnClickListener(this);
		classcode_rel.setOnClickListener(this);
		createtime_rel.setOnClickListener(this);
		course_rel.setOnClickListener(this);
		year_rel.setOnClickListener(this);

		join.setOnClickListener(this);
		exit.setOnClickListener(this);
		answer.setOnClickListener(this);
		reexe.setOnClickListener(this);
		bbs.setOnClickListener(this);

		// setEditable does not touch the archive row or the delete button, so those stay clickable
		// in either state.
		setEditable(mClass.getLife());
		archiveChange(new ArchiveChangeListener() {

			@Override
			public void archiveListener(int tag) {
				setEditable(tag);
			}
		});

		archive_rel.setOnClickListener(this);
		delete_btn.setOnClickListener(this);
		back_view.setOnClickListener(mActivity);

	}

	/**
	 * Any tag other than 0 disables every editable row and switch and changes the archive row's
	 * label to the unarchive wording; 0 enables them and shows the archive wording.
	 */
	private void setEditable(int tag) {
		if (tag == 0) {
			text_archive.setText("班级归档");
			classname_rel.setEnabled(true);
			classcode_rel.setEnabled(true);
			createtime_rel.setEnabled(true);
			year_rel.setEnabled(true);
			course_rel.setEnabled(true);
			join.setEnabled(true);
			exit.setEnabled(true);
			answer.setEnabled(true);
			reexe.setEnabled(true);
			bbs.setEnabled(true);
		} else {
			text_archive.setText("取消归档");
			classname_rel.setEnabled(false);
			classcode_rel.setEnabled(false);
			createtime_rel.setEnabled(false);
			year_rel.setEnabled(false);
			course_rel.setEnabled(false);
			join.setEnabled(false);
			exit.setEnabled(false);
			answer.setEnabled(false);
			reexe.setEnabled(false);
			bbs.setEnabled(false);
		}

	}

	@Override
	protected void initData() {
		userID = mUser.getUserID();
		classID = mClass.getClassID() + "";
		classLife = mClass.getLife();
		title.setText("班级详情");
		back_view.setImageResource(R.drawable.public_title_backview);
		if (mClass != null) {
			classname.setText(mClass.getClassname());
			classcode.setText(mClass.getCode());
			long createDate = mClass.getCreateDate();
			if (createDate != 0) {
				createtime.setText(TimeUtil.loadTime(new Date(createDate)));
			}

			// Course IDs are stored comma-separated, and StringUtil.getCourse builds the displayed
			// text from the split array.
			String[] split = mClass.getCoursesID().split(",");
			String course = StringUtil.getCourse(split);
			classcourse.setText(course);
			year.setText(mClass.getYear());
			setImageOpen(mClass.getJoinClassApproval(), join);
			// Exit approval is an int in Classes, so it is turned into text to share the
			// string-based setImageOpen and flipStatus.
			setImageOpen(mClass.getExitClassApproval() + "", exit);
			setImageOpen(mClass.getShowAnswer(), answer);
			setImageOpen(mClass.getRePractice(), reexe);
		}

	}

	@Override
	public void onClick(View v) {
		delete_btn.setOnClickListener(this);
		Intent intent = null;
		switch (v.getId()) {
		// The three ModifyInfoActivity launches differ only in the extra key (classname, classcode
		// or classyear) and in the request code.
		case R.id.detail_classname_rel:
			// 修改班级名称
			intent = new Intent(this, ModifyInfoActivity.class);
			intent.putExtra("classname", classname.getText().toString().trim());
			intent.putExtra("classid", mClass.getClassID() + "");
			startActivityForResult(intent, REQUEST_UPDATE_CLASSNAME);
			break;
		case R.id.detail_classcode_rel:
			// 修改班级代码
			intent = new Intent(this, ModifyInfoActivity.class);
			intent.putExtra("classcode", classcode.getText().toString().trim());
			intent.putExtra("classid", mClass.getClassID() + "");
			startActivityForResult(intent, REQUEST_UPDATE_CLASSCODE);
			break;
		case R.id.detail_createtime_rel:
			// 修改创建时间
			chooseDate();
			break;
		case R.id.detail_course_rel:
			// 修改课程
			intent = new Intent(this, ClassCourseListActivity.class);
			intent.putExtra("myclass", mClass);
			startActivityForResult(intent, REQUEST_UPDATE_COURSE);
			break;
		case R.id.detail_year_rel:
			// 修改年级
			intent = new Intent(this, ModifyInfoActivity.class);
			intent.putExtra("classyear", year.getText().toString().trim());
			intent.putExtra("classid", mClass.getClassID() + "");
			startActivityForResult(intent, REQUEST_UPDATE_CLASSYEAR);
			break;
		// Sends the flipped value with operation code 1. The image and mClass change only after
		// the server call succeeds, inside updateClassInfo. The codes 1, 2, 5 and 6 used here
		// match the cases in setChooseInfo.
		case R.id.detail_join:
			// 添加班级设置
			updateClassInfo(userID, classID,
					flipStatus(mClass.getJoinClassApproval()), "1", join);
			break;
		case R.id.detail_eixt:
			// 退出班级设置
			updateClassInfo(userID, classID,
					flipStatus(mClass.getExitClassApproval() + ""), "2", exit);
			break;
		case R.id.detail_answer:
			// 显示答案
			updateClassInfo(userID, classID, flipStatus(mClass.getShowAnswer()),
					"5", answer);
			break;
		case R.id.detail_reexe:
			// 允许重做
			updateClassInfo(userID, classID, flipStatus(mClass.getRePractice()),
					"6", reexe);
			break;
		case R.id.detail_archive_rel:
			// 班级归档
			showArchiveDialog();
			break;
		case R.id.detail_classdelete:
			// 删除班级
			deleteClass();
			break;
		case R.id.ib_leftview:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The server call starts when confirm is pressed, and the dialog is dismissed at once without
	 * waiting for it. On success the classupdate broadcast goes out and this screen closes; on
	 * failure a toast shows the server message or the default.
	 */
	private void deleteClass() {
		final Dialog dialog = CommonUtils.getDialog(this, R.layout.dialog_xml);
		TextView diaTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView diaCommit = (TextView) dialog
				.findViewById(R.id.dialog_confirm);
		final TextView cancel = (TextView) dialog
				.findViewById(R.id.dialog_cancel);
		int verticalMargin = CommonUtils.dip2px(this, 18f);
		diaTitle.setGravity(Gravity.CENTER);
		diaTitle.setPadding(0, verticalMargin, 0, verticalMargin);
		diaTitle.setText("删除班级?");
		diaCommit.setText("确定");
		diaCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MyClassManager(ClassDetailsActivity.this).deleteClass(
						userID, classID, new MyClassManager.MyClassManagerCallBack() {

							@Override
							public void onDeleteClassSuccessed() {
								sendBroadcast(new Intent("classupdate"));
								ToastUtil.showToast(ClassDetailsActivity.this,
										"删除成功");
								finish();
							}

							@Override
							public void onDeleteClassFailed(String errMsg) {
								showErrmsg(errMsg, "删除失败!");
							}
						});
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * A null or empty errMsg falls back to defaultMsg.
	 */
	public void showErrmsg(String errMsg, String defaultMsg) {
		ToastUtil.showToast(ClassDetailsActivity.this, ""
				+ (errMsg == null || errMsg.equals("") ? defaultMsg : errMsg));
	}

	/**
	 * Swaps "0" and "1" and returns any other value unchanged. status must not be null, since
	 * equals is called on it.
	 */
	private String flipStatus(String status) {
		if (status.equals("0")) {
			status = "1";
		} else if (status.equals("1")) {
			status = "0";
		}
		return status;
	}

	/**
	 * Receives the value that was sent to the server after updateClassInfo has flipped it back,
	 * and flips it again, so the value stored and shown is the one that was sent. Example: join
	 * approval "0" is sent as "1"; on success the callback passes flipStatus("1") = "0", which
	 * this method flips to "1", stores, and shows as choose_yes.
	 */
	private void setChooseInfo(int id, String tag, ImageView imageView) {
		String status = flipStatus(tag);
		switch (id) {
		case 1:
			mClass.setJoinClassApproval(status);
			break;
		case 2:
			// Parses back to int because exit approval is stored as one; the status came from that
			// int's text, so it is numeric.
			mClass.setExitClassApproval(Integer.parseInt(status));
			break;
		case 3:
			mClass.setZzhxl(status);
			break;
		case 4:
			mClass.setInzht(status);
			break;
		case 5:
			mClass.setShowAnswer(status);
			break;
		case 6:
			mClass.setRePractice(status);
			break;
		}
		setImageOpen(status, imageView);

	}

	/**
	 * Only the exact text "1" shows the on image; every other value, including "0", shows the off
	 * image.
	 */
	private void setImageOpen(String tag, ImageView imageView) {
		if (tag.equals("1")) {
			imageView.setImageResource(R.drawable.choose_yes);
		} else {
			imageView.setImageResource(R.drawable.choose_no);
		}
	}

	/**
	 * opt is both the server's setting code and the switch index that setChooseInfo uses on
	 * success. status is the value already flipped for sending.
	 */
	private void updateClassInfo(final String userId, final String classId,
			final String status, final String opt, final ImageView imageView) {
		new MyClassManager(ClassDetailsActivity.this).updateClassInfo(userId,
				classId, status, opt, new MyClassManager.MyClassUpdateInfoCallBack() {

					@Override
					public void onUpdateClassInfoSuccessed() {
						setChooseInfo(Integer.parseInt(opt),
								flipStatus(status), imageView);
						ToastUtil.showToast(ClassDetailsActivity.this, "设置成功");

					}

					@Override
					public void onUpdateClassInfoFailed(String errMsg) {
						showErrmsg(errMsg, "修改失败!");

					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			String newString = data.getStringExtra("input");
			if (resultCode == RESULT_UPDATE_CLASSNAME) {
				classname.setText(newString);
				mClass.setClassname(newString);
			} else if (resultCode == RESULT_UPDATE_CLASSCODE) {
				classcode.setText(newString);
				mClass.setCode(newString);
			} else if (resultCode == RESULT_UPDATE_CLASSYEAR) {
				year.setText(newString);
				mClass.setYear(newString);
			} else if (resultCode == RESULT_UPDATE_COURSE) {
				// For courses, "input" is the display text, while the "course" extra carries the
				// comma-separated IDs stored in mClass for initData to split again.
				classcourse.setText(newString);
				String course = data.getStringExtra("course");
				mClass.setCoursesID(course);
			}
		}

	}

	private void chooseDate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
				R.layout.class_createtime, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		datePicker.setCalendarViewShown(false);
		// The split assumes loadTime's text is year, month and day joined by "-". Picker months
		// count from 0, so the text month is reduced by 1 here and increased by 1 when read back.
		// Example: a text month of 3 goes in as index 2 and comes back out formatted as 03.
		String createDate = TimeUtil.loadTime(new Date(mClass.getCreateDate()));
		String[] times = createDate.split("-");
		datePicker.init(Integer.parseInt(times[0]),
				Integer.parseInt(times[1]) - 1, Integer.parseInt(times[2]),
				null);
		builder.setView(view);
		builder.setTitle("设置日期信息");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				String dateTime = String.format("%d-%02d-%02d",
						datePicker.getYear(), datePicker.getMonth() + 1,
						datePicker.getDayOfMonth());
				// The picked day is parsed back to epoch milliseconds. These are sent to the
				// server as text and stored in mClass on success, while the formatted text is what
				// the row shows.
				final long date = TimeUtil.strToDate("yyyy-MM-dd", dateTime);
				sb.append(dateTime);
				updateCreateDate(date + "", sb, date);
			}
		});
		builder.setNegativeButton("取  消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Only the date callbacks act; the year callbacks belong to the same callback interface and
	 * stay empty.
	 */
	private void updateCreateDate(String date, final StringBuffer sb,
			final long createDate) {
		new MyClassManager(ClassDetailsActivity.this).updateDate(userID,
				classID, date, new MyClassManager.MyClassUpdateDateYearCallBack() {

					@Override
					public void onUpdateClassDateSuccessed() {
						createtime.setText(sb);
						mClass.setCreateDate(createDate);
					}

					@Override
					public void onUpdateClassDateFailed(String errMsg) {
						showErrmsg(errMsg, "修改失败!");
					}

					@Override
					public void onUpdateClassYearSuccessed() {

					}

					@Override
					public void onUpdateClassYearFailed(String errMsg) {

					}
				});
	}

	/**
	 * Shows the archive explanation when classLife is 0 and an unarchive prompt otherwise. Confirm
	 * checks classLife again when pressed to choose archiveClass or unArchiveClass.
	 */
	private void showArchiveDialog() {
		final Dialog dialog = CommonUtils.getDialog(this, R.layout.dialog_xml);
		dialog.setCanceledOnTouchOutside(false);
		TextView diaTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView diaContent = (TextView) dialog
				.findViewById(R.id.dialog_content);
		TextView diaCommit = (TextView) dialog
				.findViewById(R.id.dialog_confirm);
		final TextView cancel = (TextView) dialog
				.findViewById(R.id.dialog_cancel);
		int margin = CommonUtils.dip2px(this, 28f);
		int verticalMargin = CommonUtils.dip2px(this, 18f);
		if (classLife == 0) {
			diaContent.setVisibility(View.VISIBLE);
			diaContent.setText(getResources().getString(R.string.archiveinfo));
			diaTitle.setPadding(margin, verticalMargin, 0, 0);
			diaTitle.setText("班级归档后:");
		} else {
			diaTitle.setGravity(Gravity.CENTER);
			diaTitle.setPadding(0, verticalMargin, 0, verticalMargin);
			diaTitle.setText("取消班级归档?");
			diaCommit.setText("确定");
		}
		diaCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (classLife == 0) {
					archiveClass();
				} else {
					unArchiveClass();
				}
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * On success it sends the classupdate broadcast, sets classLife to 1, disables the rows
	 * through the listener and finishes. The unarchive callbacks stay empty because both calls
	 * share one callback interface.
	 */
	private void archiveClass() {
		new MyClassManager(this).archiveClass(mUser.getUserID(),
				mClass.getClassID() + "", new MyClassManager.MyClassUpdateArchiveCallBack() {

					@Override
					public void onUpdateClassArchiveSuccessed() {
						ToastUtil.showToast(ClassDetailsActivity.this, "归档成功");
						sendBroadcast(new Intent("classupdate"));
						classLife = 1;
						if (null != archiveChangeListener) {
							archiveChangeListener.archiveListener(1);
						}
						finish();
					}

					@Override
					public void onUpdateClassArchiveFailed(String errMsg) {
						showErrmsg(errMsg, "归档失败!");
					}

					@Override
					public void onUpdateClassUNArchiveSuccessed() {

					}

					@Override
					public void onUpdateClassUNArchiveFailed(String errMsg) {

					}
				});
	}

	/**
	 * Mirrors archiveClass: success sets classLife back to 0, re-enables the rows through the
	 * listener and closes the screen.
	 */
	private void unArchiveClass() {
		new MyClassManager(this).unArchiveClass(mUser.getUserID(),
				mClass.getClassID() + "", new MyClassManager.MyClassUpdateArchiveCallBack() {

					@Override
					public void onUpdateClassUNArchiveSuccessed() {
						ToastUtil
								.showToast(ClassDetailsActivity.this, "取消归档成功");
						sendBroadcast(new Intent("classupdate"));
						classLife = 0;
						if (null != archiveChangeListener) {
							archiveChangeListener.archiveListener(0);
						}
						finish();
					}

					@Override
					public void onUpdateClassUNArchiveFailed(String errMsg) {
						showErrmsg(errMsg, "取消归档失败!");
					}

					@Override
					public void onUpdateClassArchiveSuccessed() {

					}

					@Override
					public void onUpdateClassArchiveFailed(String errMsg) {

					}
				});
	}

	/**
	 * Receives the new life value after an archive change: 1 after archiving, 0 after unarchiving.
	 */
	public interface ArchiveChangeListener {
		void archiveListener(int tag);
	}

	public void archiveChange(ArchiveChangeListener archiveChangeListener) {
		this.archiveChangeListener = archiveChangeListener;
	}

}
