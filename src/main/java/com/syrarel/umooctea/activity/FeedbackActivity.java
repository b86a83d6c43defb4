/*
 * Collects a feedback text and sends it through the feedback manager. The submit button is
 * disabled while a send is in flight, so further taps are ignored until the result arrives.
 * Success closes the screen; failure enables the button again.
 */
package com.syrarel.umooctea.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.manager.FeedsManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.umooctea.view.GenericHeaderView;

public class FeedbackActivity extends BaseActivity {
	private EditText mContentEditText;
	private Button mSubmitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		findView();
	}

	@Override
	protected void findView() {
		GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		headerView.setTitle("意见反馈");
		headerView.setBackButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mContentEditText = (EditText) findViewById(R.id.feedback_content_edittext);
		mSubmitButton = (Button) findViewById(R.id.feedback_submit_button);
		mSubmitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() != R.id.feedback_submit_button) {
			return;
		}
		// The trimmed text is what gets sent. Input of only spaces counts as empty and is refused
		// with a prompt, without any request.
		String content = mContentEditText.getText().toString().trim();
		if (content.length() == 0) {
			ToastUtil.showToast(this, "请输入反馈内容");
			return;
		}
		// Disabled before the request so the same text is not submitted twice while the first send
		// is pending.
		mSubmitButton.setEnabled(false);
		ManagerFactory.managerFactory().feedbackManager()
				.sendFeedback(content, new FeedsManager.FeedsFeedbackCallback() {
					@Override
					public void onFeedbackSucceed() {
						ToastUtil.showToast(FeedbackActivity.this, "提交成功，感谢您的反馈！");
						finish();
					}

					@Override
					public void onFeedbackFail(String error) {
						ToastUtil.showToast(FeedbackActivity.this, "提交失败，请稍后重试");
						// Re-enabling lets the user retry with the text still in the field.
						mSubmitButton.setEnabled(true);
					}
				});
	}
}
