/*
 * Shows a course's glossary as a list in which at most one entry is expanded to show its meaning.
 * The course comes from getCourse using the courseID intent extra, and the adapter reads its
 * glossary list on every call. A tap on a row updates mGlossariesListViewExtendedIndex and redraws
 * the list. getItemViewType and getView both compare each position to that index, building a
 * title-and-meaning row for the expanded entry and a title-only row for all others.
 */
package com.syrarel.umooctea.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Glossary;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.ArrayList;

public class GlosarryActivity extends BaseActivity {

    private StoreCourse mStoreCourse;
    // Position of the expanded glossary item, -1 if none
    private int mGlossariesListViewExtendedIndex = -1;

    private GlossariesListViewAdapter mGlossariesListViewAdapter;
    private GenericHeaderView mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_header_listview_layout);
        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mHeaderView.setTitle(R.string.course_menu_glossaries_title);
        mHeaderView.setBackButtonListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                GlosarryActivity.this.finish();
            }
        });
        String courseID = getIntent().getStringExtra("courseID");
        mStoreCourse = getCourse(courseID);
        ListView view = (ListView) findViewById(R.id.listView1);
        mGlossariesListViewAdapter = new GlossariesListViewAdapter();
        view.setAdapter(mGlossariesListViewAdapter);
        // Toggles expansion. For example, with row 3 expanded, tapping row 5 expands only row 5,
        // while tapping row 3 again sets the index to -1 and collapses it.
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mGlossariesListViewExtendedIndex != position) {
                    mGlossariesListViewExtendedIndex = position;
                    mGlossariesListViewAdapter.notifyDataSetChanged();
                } else {
                    mGlossariesListViewExtendedIndex = -1;
                    mGlossariesListViewAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Base for the two row kinds, holding the context the subclasses use to get a layout inflater.
     * getViewItemType returns the same number the adapter's getItemViewType gives for that kind of
     * row.
     */
    abstract private class GlossariesListViewItem extends LinearLayout {
        protected Context mContext;

        public GlossariesListViewItem(Context context) {
            super(context);
            mContext = context;
        }

        public GlossariesListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            mContext = context;
        }

        abstract public int getViewItemType();
    }

    @Override
    protected void findView() {
        
    }
    
    /**
     * Collapsed row, view type 0, showing only the glossary name.
     */
    private class GlossariesSimpleListViewItem extends GlossariesListViewItem {

        private TextView mTitleTextView;

        public GlossariesSimpleListViewItem(Context context) {
            super(context);
            initView();
        }

        public GlossariesSimpleListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView();
        }

        private void initView() {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.coursemenuactivity_glossarieslistview_item_a, this);
            mTitleTextView = (TextView) view.findViewById(R.id.more_card);
        }

        public void setTitle(String title) {
            mTitleTextView.setText(title);
        }

        @Override
        public int getViewItemType() {
            return 0;
        }
    }

    /**
     * Expanded row, view type 1, showing the name together with the glossary content as its
     * meaning.
     */
    private class GlossariesDetailListViewItem extends GlossariesListViewItem {

        private TextView mTitleTextView;
        private TextView mMeaningTextView;

        public GlossariesDetailListViewItem(Context context) {
            super(context);
            initView();
        }

        public GlossariesDetailListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView();
        }

        private void initView() {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.coursemenuactivity_glossarieslistview_item_b, this);
            mTitleTextView = (TextView) view.findViewById(R.id.more_card);
            mMeaningTextView = (TextView) view.findViewById(R.id.listview_meaning_textview);
        }

        public void setTitle(String title) {
            mTitleTextView.setText(title);
        }

        public void setMeaning(String meaning) {
            mMeaningTextView.setText(meaning);
        }

        @Override
        public int getViewItemType() {
            return 1;
        }
    }

    private class GlossariesListViewAdapter extends BaseAdapter {

        public GlossariesListViewAdapter() {
        }

        @Override
        public int getCount() {
            // A null glossary list counts as empty. The other adapter methods index the list
            // without a null check and rely on this count to bound the positions the list view
            // asks for.
            return mStoreCourse.getCourse().getGlossaries() == null
                    ? 0
                    : mStoreCourse.getCourse().getGlossaries().size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the single expanded position and type 0 marks everything else. The view
            // type count of 2 lets the list view keep recycled rows of each kind apart.
            return mGlossariesListViewExtendedIndex != -1
                    && mGlossariesListViewExtendedIndex == position
                    ? 1
                    : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return mStoreCourse.getCourse().getGlossaries().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is never reused, so each row always
            // matches the current expanded index.
            GlossariesListViewItem item = null;
            if (mGlossariesListViewExtendedIndex == -1
                    || mGlossariesListViewExtendedIndex != position) {
                item = new GlossariesSimpleListViewItem(GlosarryActivity.this);
                ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
                Glossary glossary = glossaries.get(position);
                ((GlossariesSimpleListViewItem)item).setTitle(glossary.getName());
            } else if (mGlossariesListViewExtendedIndex == position) {
                item = new GlossariesDetailListViewItem(GlosarryActivity.this);
                ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
                Glossary glossary = glossaries.get(position);
                ((GlossariesDetailListViewItem)item).setTitle(glossary.getName());
                ((GlossariesDetailListViewItem)item).setMeaning(glossary.getContent());
            }
            return item;
        }

    }

}
