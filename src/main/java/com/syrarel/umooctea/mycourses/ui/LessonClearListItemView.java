/*
 * A list row that shows a downloaded lesson's title and on-disk size and, after a confirm dialog,
 * deletes the lesson's offline files. setLesson must run before any click. It binds the lesson,
 * picks the folder (the lesson's extract path or a per-user folder under the space directory) and
 * sums that folder's size. The confirm handler deletes through extract and deleteRecursive, resets
 * the lesson's status, current position and progress, and asks the hosting LessonsClearActivity to
 * refresh, so the row's context must be that activity.
 */
package com.syrarel.umooctea.mycourses.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.mycourses.ui.activity.LessonsClearActivity;
import com.syrarel.umooctea.util.ApplicationUtil;
import com.syrarel.umooctea.util.CommonUtils;
import com.syrarel.umooctea.util.ViewUtil;

import java.io.File;
import java.text.DecimalFormat;

import net.lingala.zip4j.exception.ZipException;

public class LessonClearListItemView extends LinearLayout implements
		View.OnClickListener {

	private Lesson lesson;
	private StoreCourse mStoreCourse;
	private Context mContext;
	private TextView lessnTitle;
	private TextView lesson_size;
	private TextView clear_lesson;
	private String size;
	private String fileBasePath;
	private boolean noExtractPath = false;

	public LessonClearListItemView(Context context) {
		super(context);
		mContext = context;
		ViewUtil.inflate(context, this, R.layout.activity_lessons_clear_item);
		lessnTitle = (TextView) findViewById(R.id.lesson_title);
		lesson_size = (TextView) findViewById(R.id.lesson_size);
		clear_lesson = (TextView) findViewById(R.id.clear_lesson);
		clear_lesson.setOnClickListener(this);
	}

	public void setLesson(Lesson lesson, StoreCourse storeCourse,
			Context context) {
		this.lesson = lesson;
		mStoreCourse = storeCourse;
		mContext = context;
		lessnTitle.setText(lesson.getTitle());

		// With no extract path, noExtractPath switches to the per-user extract folder and to the
		// folder-only delete path in deleteRecursive. It is set on every bind, as rows are
		// recycled.
		noExtractPath = lesson.getExtract() == null;

		if (noExtractPath) {
			// Lesson index is zero-based and is padded to two digits after adding one: course id
			// 12 with index 0 gives "12/lesson-01".
			String dir = String.format("%s/lesson-%02d", mStoreCourse.getId(),
					lesson.getIndex() + 1);
			// Continuing the example, this yields "<space
			// dir>/course_extract_<userId>_12/lesson-01".
			fileBasePath = String.format("%s/course_extract_%s_%s",
					ApplicationUtil.getSpaceDirectory(mContext), ManagerFactory
							.managerFactory().accountManager().getUserId(), dir);
			File file = new File(fileBasePath);
			DecimalFormat df = new DecimalFormat("0.0");
			// Bytes are divided by 1048576 and shown with one decimal: 1572864 bytes gives "1.5M".
			size = df.format((double) getFolderSize(file) / 1048576) + "M";
		} else {
			File file = new File(lesson.getExtract());
			DecimalFormat df = new DecimalFormat("0.0");
			size = df.format((double) getFolderSize(file) / 1048576) + "M";
		}

		lesson_size.setText(size);
	}
	public void onClick(View v) {
		// The cancel and confirm handlers dismiss CommonUtils.dialog, not the local diyDialog
		// reference.
		final Dialog diyDialog = CommonUtils
				.getDialog((LessonsClearActivity) mContext);
		TextView forward_name = (TextView) diyDialog
				.findViewById(R.id.forward_name);
		forward_name.setText("确定要删除离线课件?");
		TextView confirm = (TextView) diyDialog
				.findViewById(R.id.forward_confirm);
		TextView forward_cancel = (TextView) diyDialog
				.findViewById(R.id.forward_cancel);
		confirm.setText("删除");

		forward_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonUtils.dialog.dismiss();
				try {
					// Uses the same folder choice that setLesson used for the size.
					extract(noExtractPath ? fileBasePath : lesson.getExtract());
					// The reset runs whether or not any file was removed, because extract catches
					// exceptions from deleteRecursive itself.
					lesson.setStatus(Lesson.DOWNLOAD_NO);
					lesson.setCurrent(0);
					lesson.setProgress(0);
				} catch (ZipException e) {
					e.printStackTrace();
				}
				((LessonsClearActivity) mContext).onRefresh();
			}
		});
	}

	/**
	 * 课件文件夹删除
	 */
	private void extract(String destPath) throws ZipException {
		// A path that does not exist is skipped, and nothing is deleted.
		File file = new File(destPath);
		if (file.exists()) {
			try {
				deleteRecursive(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The given folder itself is never deleted. With noExtractPath set, only its subfolders go and
	 * top-level files stay; otherwise every file below is deleted and all resource map values are
	 * set to null.
	 */
	private void deleteRecursive(File fileOrDirectory) {

		if (fileOrDirectory.isDirectory()) {
			String[] files = fileOrDirectory.list();
			for (int i = 0; i < files.length; i++) {
				File childFile = new File(fileOrDirectory, files[i]);
				// In the per-user folder case, each subfolder is emptied and then removed, while
				// plain files at this level stay.
				if (childFile.isDirectory() && noExtractPath) {
					deleteScorm(childFile);
					childFile.delete();
				} else if (childFile.isDirectory() && !noExtractPath) {
					deleteRecursive(childFile);
				} else if (!noExtractPath) {
					childFile.delete();
				}
			}
		}
		// This runs at every directory level of the recursion, so the resource map is cleared
		// again for each folder visited.
		if (!noExtractPath) {
			for (String key : lesson.getLessonResourceMap().keySet()) {
				lesson.getLessonResourceMap().put(key, null);
			}
		}

	}

	/**
	 * Empties a folder depth-first. The folder itself is deleted only if it was already empty;
	 * otherwise the caller deletes it afterwards.
	 */
	public void deleteScorm(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()
				&& fileOrDirectory.list().length == 0) {
			fileOrDirectory.delete();
		} else {
			String names[] = fileOrDirectory.list();
			for (String name : names) {
				File file = new File(fileOrDirectory, name);
				if (file.isDirectory()) {
					deleteScorm(file);
					// A child folder is deleted only after its contents, since File.delete does
					// not remove a non-empty directory.
					file.delete();
				} else
					file.delete();
			}
		}
	}

	/**
	 * Sums file lengths recursively, in bytes. For a missing path, listFiles returns null, the
	 * resulting exception is caught, and the size stays 0, so the row shows "0.0M".
	 */
	public static long getFolderSize(File file) {
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + getFolderSize(fileList[i]);
				} else {
					size = size + fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}
}
