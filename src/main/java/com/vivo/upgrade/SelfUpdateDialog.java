/*
 * Builds the upgrade prompt dialog from resources resolved by name, in one of three modes chosen
 * by dialogType. COMMON_DIALOG shows a "no more warning" checkbox. INSTALL_DIALOG hides the
 * version line, shows an install tip, and its positive button just dismisses. Each button press
 * records its number in mWhichBtn and then either dismisses the dialog or calls the listener's
 * onControlDown. The caller drives the download view afterwards: startDown swaps in the single
 * button and progress bar, progressBarUpdate feeds progress, and the two downFail methods bring
 * back the two-button row.
 */
package com.vivo.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.upgrade.utils.Reflact;

class SelfUpdateDialog extends Dialog {

	private ProgressBar mDownBar;
	private TextView mDownText;

	private TextView mPositiveBtn;
	private TextView mNegativeBtn; 

	private TextView mSingleBtn;
	
	private RelativeLayout mPositiveBtnLayout;
	private RelativeLayout mNegativeBtnLayout;
	private RelativeLayout mSingleBtnLayout;

	/**
	 * Stays null until setmDownClickListener is called; while null, the positive button (outside
	 * install mode) and the single button notify no one.
	 */
	private UpdateDownListener mDownClickListener = null;

	/**
	 * Mirrors the checkbox state, which the user can only change in COMMON_DIALOG because the box
	 * is hidden in the other modes.
	 */
	public boolean mIsChecked = false;
	

	public static final int FIRST_BTN = 1;//第一个按钮
	public static final int SECOND_BTN = 2;//第二个按钮
	public static final int THIRD_BTN = 3;//第三个按钮
	/**
	 * Values passed as dialogType; they share the numbers 1 to 3 with the button constants but are
	 * compared separately.
	 */
	public static final int COMMON_DIALOG = 1;//普通对话框
	public static final int FORCE_DIALOG = 2;//强升对话框
	public static final int INSTALL_DIALOG = 3;//安装对话框
	/**
	 * Stays -1 when the dialog ends without a button, e.g. by the back key; the positive button
	 * outside install mode sets 1 without dismissing.
	 */
	public int mWhichBtn = -1 ;// -1表示对话框被取消等引起的，点击按钮为1，2，3
	
	public SelfUpdateDialog(Context context,String title ,String version,String message,String confirm,String cancel, int dialogType) {
		super(context, Reflact.getIdByName(context, "style",
				"vivo_upgrade_dialog")); 
		initialize(context, title , version , message , confirm, cancel, dialogType);
	}

	/**
	 * @param Listener
	 */
	public void setmDownClickListener(UpdateDownListener Listener) {
		this.mDownClickListener = Listener;
	}

	/**
	 * 初始化UI
	 * */
	private void initialize(Context context, String title, String version, String message, String confirm, String cancel, final int dialogType) {
		setContentView(Reflact.getIdByName(context, "layout","vivo_upgrade_dialog_message"));
		// Only outside touches are blocked; cancelable is not changed, so the back key can still
		// close the dialog.
		setCanceledOnTouchOutside(false);
		
		TextView titleText = (TextView) findViewById(Reflact.getIdByName(
				context, "id", "vivo_upgrade_title"));
		titleText.setText(title);

		TextView versionText = (TextView) findViewById(Reflact.getIdByName(
				context, "id", "vivo_upgrade_version"));
		versionText
				.setVisibility(dialogType == SelfUpdateDialog.INSTALL_DIALOG ? View.GONE
						: View.VISIBLE);
		versionText.setText(version);

		TextView messageText = (TextView) findViewById(Reflact.getIdByName(
				context, "id", "vivo_upgrade_message"));
		messageText.setEllipsize(TextUtils.TruncateAt.END);
		
		// This is the static value from UpgradeActivity, which is -1 until that activity's
		// onCreate runs, so it then gives 10 lines; a density of 3.0 gives 16, and 1.5 gives 10.
		float dp = UpgradeActivity.density;
		int defaultMaxLine = 10;

		if (dp >= 2f)
		{
			defaultMaxLine = 16;
		}

		messageText.setMaxLines(defaultMaxLine);
		
		Spanned msg = null;
		
		try
		{
			// The message may carry HTML markup; if parsing throws or yields null, the raw string
			// is shown instead.
			msg = Html.fromHtml(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(msg != null)
		{
			messageText.setText(msg);
		}
		else
		{
			messageText.setText(message);
		}
		
		View installTipsView = findViewById(Reflact.getIdByName(
				context, "id", "vivo_upgrade_install_message"));

		installTipsView
				.setVisibility(dialogType == SelfUpdateDialog.INSTALL_DIALOG ? View.VISIBLE
						: View.GONE);

		mDownBar = (ProgressBar) findViewById(Reflact.getIdByName(context,
				"id", "vivo_upgrade_update_dialog_download_progress_bar"));
		mDownText = (TextView) findViewById(Reflact.getIdByName(context, "id",
				"vivo_upgrade_update_dialog_download_progress"));
		
		CheckBox checkBox = (CheckBox) findViewById(Reflact.getIdByName(context, "id",
				"vivo_upgrade_no_more_warning"));
		checkBox.setVisibility(dialogType ==  SelfUpdateDialog.COMMON_DIALOG ? View.VISIBLE : View.GONE);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mIsChecked = isChecked;
			}
		});

		mPositiveBtnLayout = (RelativeLayout) findViewById(Reflact.getIdByName(context, "id", "vivo_upgrade_okBtnLayout"));
		mNegativeBtnLayout = (RelativeLayout) findViewById(Reflact.getIdByName(context, "id", "vivo_upgrade_cancelBtnLayout"));
		mSingleBtnLayout = (RelativeLayout) findViewById(Reflact.getIdByName(context, "id", "vivo_upgrade_singleBtnLayout"));
		
		// Starting layout is the two-button row; startDown later swaps it for the single button.
		mPositiveBtnLayout.setVisibility(View.VISIBLE);
		mNegativeBtnLayout.setVisibility(View.VISIBLE);
		mSingleBtnLayout.setVisibility(View.GONE);
		
		mPositiveBtn = (TextView) findViewById(Reflact.getIdByName(context,
				"id", "vivo_upgrade_ok"));
		mPositiveBtn.setText(confirm);
		mPositiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWhichBtn = FIRST_BTN;
				// Outside install mode the dialog stays open, and the listener is expected to
				// change the view, for example by calling startDown.
				if (dialogType == SelfUpdateDialog.INSTALL_DIALOG) {

					dismiss();
				}else {
					//点击引起由不显示进度条变为显示进度条时需要处理按钮的状态
					if (mDownClickListener != null) {
						mDownClickListener.onControlDown();
					}
				} 
			}
		});

		mNegativeBtn = (TextView) findViewById(Reflact.getIdByName(
				getContext(), "id", "vivo_upgrade_cancel"));
		mNegativeBtn.setText(cancel);
		mNegativeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWhichBtn = SECOND_BTN;
				dismiss();
			}
		});

		mSingleBtn = (TextView) findViewById(Reflact.getIdByName(
				context, "id", "vivo_upgrade_singlebtn"));
		// The single button is only visible after startDown; it notifies the listener first and
		// then dismisses, so both happen on one click.
		mSingleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mWhichBtn = THIRD_BTN;
				if(mDownClickListener!=null){
					mDownClickListener.onControlDown();
				}
				dismiss();
			}
		});
	}

	public interface UpdateDownListener {
		void onControlDown();
	}
	
	/**
	 * 开启下载UI(包括进度条在内)的改变
	 */
	public void startDown() {
		mPositiveBtnLayout.setVisibility(View.GONE);
		mNegativeBtnLayout.setVisibility(View.GONE);
		mSingleBtnLayout.setVisibility(View.VISIBLE);
		
		mDownBar.setVisibility(View.VISIBLE);
		mDownText.setVisibility(View.VISIBLE);
		// Uses the setText overload that takes a string resource id, not a literal.
		mDownText.setText(Reflact.getIdByName(getContext(), "string", "vivo_upgrade_waiting_for_download"));
	}

	/**
	 * @param enable
	 */
	public void setDownBtnEnabled(boolean enable) {
			// Only the positive button is affected; the other buttons keep their state.
			mPositiveBtn.setEnabled(enable);
	}

	/**
	 * 进度条更新
	 * 
	 * @param indeterminate
	 *            ：是否不确定
	 * @param progress
	 *            ：进度
	 * @param text
	 *            ：进度文字
	 * */
	public void progressBarUpdate(boolean indeterminate, int progress,
			String text) {
		// In indeterminate mode the bar animates and the progress value is not shown.
		mDownBar.setIndeterminate(indeterminate);
		
		// Brings the bar back after downFailBySpace or downFailByNet has hidden it; the text's
		// visibility is left as it is.
		if(mDownBar.getVisibility() == View.GONE)
		{
			mDownBar.setVisibility(View.VISIBLE);
		}
		
		mDownBar.setProgress(progress);
		mDownText.setText(text);
	}

	/**
	 * 空间不足，下载失败
	 */
	public void downFailBySpace() {
		// Restores the two-button row and hides the progress views; button labels keep whatever
		// text they had.
		mPositiveBtn.setEnabled(true);
		
		mPositiveBtnLayout.setVisibility(View.VISIBLE);
		mNegativeBtnLayout.setVisibility(View.VISIBLE);
		mSingleBtnLayout.setVisibility(View.GONE);
		
		mDownBar.setVisibility(View.GONE);
		mDownText.setVisibility(View.GONE);
	}

	/**
	 * 网络不给力，下载失败
	 */
	public void downFailByNet() { 
		// Relabels the buttons for a retry, and keeps the progress text visible to show the retry
		// message while only the bar is hidden.
		mPositiveBtnLayout.setVisibility(View.VISIBLE);
		mPositiveBtn.setEnabled(true);
		mPositiveBtn.setText(Reflact.getIdByName(getContext(), "string",
						"vivo_upgrade_redownload"));
		mNegativeBtnLayout.setVisibility(View.VISIBLE);
		mNegativeBtn.setText(Reflact.getIdByName(getContext(), "string",
				"vivo_upgrade_cancel"));
		mSingleBtnLayout.setVisibility(View.GONE);
		
		mDownBar.setVisibility(View.GONE);
		mDownText.setText(Reflact.getIdByName(getContext(), "string",
						"vivo_upgrade_retry_download"));
	}
}
