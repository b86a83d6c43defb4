package com.syrarel.umooctea.entity;

import java.io.Serializable;

/**
 * A note kept with a stored course (StoreCourse.getNotes, by lesson). Notes themselves live in
 * NoteDao; nothing reads fields from this holder.
 */
public class StoreCourseNote implements Serializable {
}
