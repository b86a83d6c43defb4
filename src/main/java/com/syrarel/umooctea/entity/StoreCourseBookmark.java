package com.syrarel.umooctea.entity;

import java.io.Serializable;

/**
 * A bookmark kept with a stored course (StoreCourse.getBookmarks). Bookmarks themselves live in
 * BookmarkDao; nothing reads fields from this holder.
 */
public class StoreCourseBookmark implements Serializable {
}
