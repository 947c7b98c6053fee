/*
 * Shows an error prompt as a system alert window. initDialog must run before show: it builds the
 * DialogView, wires the cancel listener and prepares window parameters sized to the view. show
 * then adds the view only once the WindowManager is set. DialogView inflates the error_dialog
 * layout and sizes each part from ScreenUtil's width and height, with a centered box three
 * quarters of that width. It also swallows the back key.
 */
package net.bribetra.smartmallmobile.exception;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.utils.ScreenUtil;

public class PromptDialog{

	public static final String TAG = "PromptDialog";

	private Context mContext;
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mLayoutParams = null;	
	private DialogView mDialogView = null;
	
	public PromptDialog(Context context){
		mContext = context;
	}
	
	public void initDialog(View.OnClickListener cancelLsn){
		mDialogView = new DialogView(mContext);
		mDialogView.setCancelBtnListener(cancelLsn);
		// The window takes the size DialogView stored, which is ScreenUtil's width and height, and
		// is centered.
		mLayoutParams = new WindowManager.LayoutParams(mDialogView.getViewWidth(), mDialogView.getViewHeight(), 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER;
		mWindowManager = (WindowManager) mContext.getSystemService("window");
	}
	
	public void show(){
		// This is null before initDialog, so calling show first does nothing.
		if (mWindowManager != null) {
			mWindowManager.addView(mDialogView, mLayoutParams);
		}
	}
	
	private class DialogView extends LinearLayout {

		private TextView mCancelTv = null;
		private CheckBox mCheckBox = null;
		private int mWidth = 0;
		private int mHeight = 0;

		public DialogView(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context) {
			LayoutInflater.from(context).inflate(R.layout.error_dialog, this);
			
			RelativeLayout dialogLayout = (RelativeLayout)findViewById(R.id.alert_bg);
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) dialogLayout.getLayoutParams();
			ll.width = ScreenUtil.getWidth();
			ll.height = ScreenUtil.getHeight();
			dialogLayout.setLayoutParams(ll);
			
			RelativeLayout dialog = (RelativeLayout)findViewById(R.id.alert_dialog);
			RelativeLayout.LayoutParams dialogrl = (RelativeLayout.LayoutParams) dialog.getLayoutParams();
			// With ScreenUtil width 1080 and height 1920, the box is 810 wide and (int)(810/1.450)
			// = 558 high. The margins are then 135 on each side and 681 above and below, which
			// centers it.
			dialogrl.width = (int)(ScreenUtil.getWidth()*0.75);
			dialogrl.height = (int)(dialogrl.width/1.450);
			int horizontalMargin = (ScreenUtil.getWidth() - dialogrl.width)/2;
			int verticalMargin = (ScreenUtil.getHeight() - dialogrl.height)/2;
			dialogrl.leftMargin = horizontalMargin;
			dialogrl.rightMargin = horizontalMargin;
			dialogrl.topMargin = verticalMargin;
			dialogrl.bottomMargin= verticalMargin;
			dialog.setLayoutParams(dialogrl);
			
			// These are captured after the outer layout is sized. initDialog reads them through
			// getViewWidth and getViewHeight.
			mWidth = ll.width;
			mHeight = ll.height;
			int w = dialogrl.width;
			int h = dialogrl.height;
			
			LinearLayout tipsLayout = (LinearLayout)findViewById(R.id.tips_layout);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tipsLayout.getLayoutParams();
			rl.width = w;
			// The tips area takes 70% of the box height, 390 in the 558 example.
			rl.height = (int)(h*0.7);
			tipsLayout.setLayoutParams(rl);
			
			
			TextView tipsView = (TextView)findViewById(R.id.tips);
			LinearLayout.LayoutParams ll1 = (LinearLayout.LayoutParams) tipsView.getLayoutParams();
			ll1.width = w;
			ll1.leftMargin = 0;
			ll1.rightMargin = 0;
			ll1.topMargin = 0;
			ll1.bottomMargin = 0;
			tipsView.setLayoutParams(ll1);
			
			TextView textView = (TextView)findViewById(R.id.error_msg);
			LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) textView.getLayoutParams();
			ll2.topMargin = 10;
			ll2.bottomMargin = 5;
			textView.setLayoutParams(ll2);
			
			mCheckBox = (CheckBox)findViewById(R.id.checkBox);
			LinearLayout.LayoutParams ll3 = (LinearLayout.LayoutParams) mCheckBox.getLayoutParams();
			ll3.topMargin = 5;
			ll3.bottomMargin = 10;
			mCheckBox.setLayoutParams(ll3);
			// The cancel control is 80% of the box width, 648 in the example, and its height is
			// (int)(648 * 0.386 * 0.5) = 125.
			int cancelWidth=(int) (w*0.8);
			
			mCancelTv = (TextView)findViewById(R.id.cancel);
			LinearLayout.LayoutParams ll4 = (LinearLayout.LayoutParams) mCancelTv.getLayoutParams();
			ll4.width = (int)(w*0.8);
			ll4.height = (int)((cancelWidth*0.386)*0.5);
			mCancelTv.setLayoutParams(ll4);
		}

		public void setCancelBtnListener(View.OnClickListener l){
			mCancelTv.setOnClickListener(l);
		}
		
		public int getViewWidth(){
			return mWidth;
		}
		
		public int getViewHeight(){
			return mHeight;
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Every back key event, press and release, is consumed here, so it never reaches the
			// default dispatch.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
	}
}
