/*
 * Judges lesson pages by their video items. videoPageStatus counts the items of either video type
 * and passes that count with the study record to StudyRecordUtil to decide completion.
 * containVideoItem reports whether a page has any video item, but practice sections always answer
 * false.
 */
package com.syrarel.umooctea.util;

import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;
import com.syrarel.umooctea.record.table.StudyRecord;

import java.util.List;

public class CoursePageUtil {
	public static boolean videoPageStatus(LessonSection page, StudyRecord record) {
		int size = 0;

		List<LessonSectionItem> items = page.getItems();
		// The page and its item list are iterated without a null check, so both must be non-null.
		// A page with no video items passes a count of 0.
		for (LessonSectionItem item : items) {
			// 类型19和8为视频类条目
			if (item.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO
					|| item.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_VIDEO) {
				size++;
			}
		}
		return StudyRecordUtil.completeVideoRecord(record, size);
	}

	public static boolean containVideoItem(LessonSection page) {
		
		boolean result = false;
		// The practice check runs before the null check below, so practice pages return false even
		// if they hold video items.
		if (containPractice(page)) {
			return result;
		}
		if (page != null) {
			List<LessonSectionItem> items = page.getItems();
			for (LessonSectionItem item : items) {
				if (item.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO
						|| item.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_VIDEO) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public static boolean containPractice(LessonSection page) {

		return page.isIsPracticeSection();
	}

}
