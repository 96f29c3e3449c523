/*
 * Shows the user's pending gifts one at a time and lets the user open the first. On create, the
 * gift list is fetched from the sync manager, the first gift's JSON info is parsed into the pop-up
 * fields, and the view switches between the empty panel and the gift panel. Opening runs
 * OpenGiftTask, which calls receiveGift off the main thread. On success the opened gift is removed
 * from the head of the list and a result dialog is shown, and dismissing it loads the next gift
 * and refreshes the view. The head of the list, the parsed fields and giftId must therefore stay
 * in step.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SoundEffectPlayerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.UserGift;
import com.bradedex.xz_cidao.tool.AppUtils;

import app.data.ErrorState;
import app.data.FileHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGifts extends Activity implements View.OnClickListener
{
	/**
	 * Filled by loadGiftInfo from the head of gifts. openGift sends giftId, and popTitle and
	 * popMessage fill the result dialog.
	 */
	private int giftState;
	private int giftId;
	private String popTitle;
	private String popMessage;
	private String giftName;
	
	/**
	 * Kept in the order the sync manager returns. Index 0 is the gift that is shown and opened.
	 */
	protected ArrayList<UserGift> gifts;
	
	protected Button exitButton;
	protected Button giftOpenButton;
	protected TextView giftNumberTextView;
	protected TextView giftContentView;
	protected ViewGroup giftGroup;
	protected ViewGroup noneGroup;
	protected ViewGroup giftNumberGroup;
		
	public class OpenGiftTask extends AsyncTask<Integer, String, Boolean>
	{
		private ProgressDialog progressDialog = null;
		
		public OpenGiftTask()
		{		
			progressDialog = new ProgressDialog(ActivityGifts.this);			
			progressDialog.setMessage("正在获取礼包");
			progressDialog.setCancelable(false);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			// The id comes from execute, captured when openGift ran, and is not read again from
			// the field.
			int giftId = params[0].intValue();
			boolean bSuccess = SyncManagerHolder.getInstance().receiveGift(giftId);
			// retry once when the first attempt failed with error code 2
			if(!bSuccess && ErrorState.getErrorCode() == 2)
			{
				bSuccess = SyncManagerHolder.getInstance().receiveGift(giftId);
			}
			
			return bSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(this.progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			if(result)
			{
				// The gift just opened is dropped so that loadGiftInfo, run by the dismiss
				// listener, picks up the next one.
				gifts.remove(0);
				// The dialog shows popTitle and popMessage, which still hold the opened gift's
				// text because loadGiftInfo runs only after dismissal.
				showGetGiftDialog(true, new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						loadGiftInfo();
						updateGiftView();
					}
				});				
			}
			else
			{
				// Both the message and the code come from the shared ErrorState left by the failed
				// receiveGift call.
				String errorMessage = ErrorState.getErrorMessage();
				FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errorMessage), false, ActivityGifts.this);
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			if(this.progressDialog != null)
			{
				progressDialog.show();
			}
		}
		
		@Override       
		protected void onProgressUpdate(String... values)
		{
			progressDialog.setProgress(Integer.parseInt(values[0]));			
		}
	}
	
	/**
	 * Sets the dialog window's width to the display's full width in pixels.
	 */
	private void fitDialogWidth(Dialog dialog)
	{
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);
	}	
	
	/**
	 * An empty list shows the none panel; otherwise the gift panel is shown with the count. With
	 * exactly one gift the count group is made invisible but keeps its space in the layout.
	 */
	private void updateGiftView()
	{
		if(gifts.size() == 0)
		{
			noneGroup.setVisibility(View.VISIBLE);
			giftGroup.setVisibility(View.GONE);
		}
		else
		{
			noneGroup.setVisibility(View.GONE);
			giftGroup.setVisibility(View.VISIBLE);
		}
		
		if(gifts.size() != 0)
		{
			giftNumberTextView.setText(String.format("%d", gifts.size()));
			
			if(gifts.size() == 1)
			{
				giftNumberGroup.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Uses customInfo instead of info when customInfo is non-empty. The string must be a JSON
	 * object with pop_title, pop_msg and ui_gift_name. A missing key throws JSONException, so the
	 * fields keep their previous values and only a toast is shown.
	 */
	private void loadGiftInfo()
	{
		if(gifts.size() == 0)
			return;
		
		UserGift gift = gifts.get(0);
		String infoString = gift.info;
		if(!TextUtils.isEmpty(gift.customInfo))
			infoString = gift.customInfo;
		
		try
		{
			JSONObject item = new JSONObject(infoString);
						
			String title = item.getString("pop_title");
			String message = item.getString("pop_msg");
			String name = item.getString("ui_gift_name");
					
			giftContentView.setText(name);
			
			giftState = 0;
			giftId = gift.id;
			popTitle = title;
			popMessage = message;
			giftName = name;
		}
		catch(JSONException e)
		{
			AppUtils.showLongToast("Error Decode Info");
			e.printStackTrace();
		}
	}
	
	private void openGift()
	{
		AsyncTask<Integer, String, Boolean> task = new OpenGiftTask();
		task.execute(giftId);
	}
	
	private void loadGifts()
	{
		// Replaces the whole list. loadGiftInfo is skipped when the list is empty, and it also
		// returns early on an empty list.
		gifts = SyncManagerHolder.getInstance().getGiftList();
		
		if(gifts.size() != 0)
		{
			loadGiftInfo();
		}
		
		updateGiftView();
	}
	
	private void initViews()
	{
		exitButton = (Button)findViewById(R.id.exit_button);
		giftContentView = (TextView)findViewById(R.id.giftContentTextView);
		giftNumberGroup = (ViewGroup) findViewById(R.id.giftNUmberGroup);
		giftNumberTextView = (TextView) findViewById(R.id.giftNumberTextView);
		giftOpenButton = (Button)findViewById(R.id.giftOpenButton);
		
		giftGroup = (ViewGroup) findViewById(R.id.giftGroup);
		noneGroup = (ViewGroup) findViewById(R.id.noneGroup);
		
		giftOpenButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		noneGroup.setOnClickListener(this);
		
		loadGifts();
	}
	
	/**
	 * Builds the dialog on the activity registered in CiDaoApplication, which onResume sets. If
	 * none is registered it returns without showing anything, and then the dismiss listener never
	 * runs and the next gift is not loaded.
	 */
	public void showGetGiftDialog(boolean addPoints, DialogInterface.OnDismissListener listener)
	{		
		Activity activity = CiDaoApplication.getCurrentActivity();
		if(activity == null)
			return;
		
		final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_get_gift);
		
    	String title = this.popTitle;
    	String message = this.popMessage;
    	
    	TextView giftMessageView = (TextView)dialog.findViewById(R.id.messageTextView);
    	TextView giftPointView = (TextView)dialog.findViewById(R.id.pointTextView);   				
		
		giftMessageView.setText(message);
		giftPointView.setText(title);
		
		Button btnOK = (Button)dialog.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });		
		
		dialog.setOnDismissListener(listener);
		if(addPoints)
			SoundEffectPlayerHolder.getInstance().playSound(5);
		
		dialog.show();
	}
	
	
	@Override
	public void onClick(View view)
	{
		// The exit button and the empty panel both close the screen. The open button starts
		// OpenGiftTask for the gift at the head of the list.
		switch(view.getId())
		{
			case R.id.exit_button:
			case R.id.noneGroup:
				this.finish();
				break;
				
			case R.id.giftOpenButton:
				openGift();
				break;
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_gifts);
		
		initViews();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();		
		StatTrackerHolder.getInstance().onActivityPaused(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Registers this activity before showGetGiftDialog can run, since that method looks it up
		// through CiDaoApplication.
		CiDaoApplication.setCurrentActivity(this);
		StatTrackerHolder.getInstance().onActivityResumed(this);
	}
}
