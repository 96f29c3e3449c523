/*
 * Walks the user through a three-step password reset: enter an email to get a code, enter the
 * numeric code, then set a new password. Each step checks its input on the UI thread, stores the
 * accepted value in a field, and runs a RequestTask with the matching mode. The task calls
 * ForgetPasswordManager off the main thread and, on success, changes which of the three step
 * groups is visible. The email stored in step one is sent again by the later two requests, so the
 * steps only work in order. Failures are read from ErrorState and shown as message dialogs.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.module.ForgetPasswordManager;
import com.bradedex.xz_cidao.tool.AppUtils;

import app.data.ErrorState;
import app.data.FileHelper;

import java.util.regex.Pattern;

public class ActivityForgetPassword extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Mode values passed to RequestTask.execute. Both doInBackground and onPostExecute switch on
	 * them, so each value must stay distinct.
	 */
	protected static final int MODE_REQUEST_CODE = 0;
	protected static final int MODE_VERIFY_CODE = 1;
	protected static final int MODE_RESET_PASSWORD = 2;

	protected ViewGroup firstStepGroup;
	protected ViewGroup secondStepGroup;
	protected ViewGroup thirdStepGroup;
	protected Button nextStepButton;
	protected Button confirmButton;
	protected Button codeSubmitButton;
	protected TextView sendInfoTextView;
	protected EditText emailEditText;
	protected EditText checkCodeEditText;
	protected EditText passwordEditText;
	protected EditText passwordConfirmEditText;
	
	/**
	 * Inputs accepted by the submit methods and read by RequestTask on its background thread. Each
	 * is assigned just before execute is called.
	 */
	protected String email;
	protected String checkCode;
	protected String newPassword;
	
	protected ForgetPasswordManager forgetPasswordManager;
	
	/**
	 * Runs one reset request per instance. The Integer parameter is the mode, and the Boolean
	 * result decides between moving to the next step and showing an error dialog.
	 */
	protected class RequestTask extends AsyncTask<Integer, String, Boolean>
	{
		protected ProgressDialog progressDialog;		
			
		/**
		 * Set in doInBackground so onPostExecute knows which step finished. It stays -1 until the
		 * task runs.
		 */
		int requestType = -1;
		public RequestTask()
		{
			progressDialog = new ProgressDialog(ActivityForgetPassword.this);			
			progressDialog.setMessage(getString(R.string.s_comm_with_server));
			// Not cancelable, so the form can't be used while a request is in flight.
			progressDialog.setCancelable(false);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params)
		{			
			boolean bSuccess = false;
			int mode = params[0].intValue();
			
			requestType = mode;
			// A mode outside the three constants matches no case and returns false, which
			// onPostExecute treats as a failure.
			switch(mode)
			{
				case MODE_REQUEST_CODE:
					bSuccess = forgetPasswordManager.requestPasswordReset(email);
					break;
					
				case MODE_VERIFY_CODE:
					bSuccess = forgetPasswordManager.verifyCheckCode(checkCode, email);
					break;
					
				case MODE_RESET_PASSWORD:
					bSuccess = forgetPasswordManager.changePassword(newPassword, email);
					break;
			}
			
			return bSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Dismissed first so the progress dialog never stays on top of the result dialog.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result)
			{
				switch(requestType)
				{
					// Code sent: the email step is hidden and the code step is shown, with the
					// target address echoed back.
					case MODE_REQUEST_CODE:
						sendInfoTextView.setText(String.format("验证码已发送到：%s", email));
						firstStepGroup.setVisibility(View.GONE);
						secondStepGroup.setVisibility(View.VISIBLE);
						thirdStepGroup.setVisibility(View.GONE);
						break;
					case MODE_VERIFY_CODE:
						firstStepGroup.setVisibility(View.GONE);
						secondStepGroup.setVisibility(View.GONE);
						thirdStepGroup.setVisibility(View.VISIBLE);
						break;
					case MODE_RESET_PASSWORD:
						// The last step only shows a success dialog. The visible groups are left
						// as they are.
						FileHelper.showMessageDialog("修改密码成功, 请用新密码登陆", "", true, ActivityForgetPassword.this);						
						break;
				}			
			}
			else
			{
				// The manager calls leave their failure reason in the shared ErrorState, which is
				// read here on the UI thread after the task ends.
				int errorCode = ErrorState.getErrorCode();
				
				// A few known codes get their own message. Any other code falls through to a
				// generic failure dialog whose detail text comes from AppUtils.buildErrorMessage.
				if(errorCode == 38)
				{
					FileHelper.showMessageDialog("该用户不存在", "", false, ActivityForgetPassword.this);
				}				
				else if(errorCode == 35)
				{
					FileHelper.showMessageDialog("验证码已过期", "", false, ActivityForgetPassword.this);
				}
				else if(errorCode == 41)
				{
					FileHelper.showMessageDialog("验证码错误", "", false, ActivityForgetPassword.this);
				}
				else if(errorCode == 39)
				{
					FileHelper.showMessageDialog("请求过于频繁，请稍候再试", "", false, ActivityForgetPassword.this);
				}
				else
				{
					FileHelper.showMessageDialog("请求失败", AppUtils.buildErrorMessage(errorCode, ""), false, ActivityForgetPassword.this);
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog.show();
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure with a toast: both fields non-empty, then
	 * equal, then alphanumeric, then at least six characters. For example, "abc12" passes the
	 * first three checks but fails the length rule, while "abc123" is sent.
	 */
	private void submitNewPassword()
	{
		String password = passwordEditText.getText().toString().trim();
		String passwordConfirm = passwordConfirmEditText.getText().toString().trim();
		
		if(password.length() == 0)
		{
			AppUtils.showLongToast("请输入新密码");
			return;
		}		
		
		if(passwordConfirm.length() == 0)
		{
			AppUtils.showLongToast("请再次确认密码");
			return;
		}
		
		if(!passwordConfirm.equals(password))
		{
			AppUtils.showLongToast("新旧密码不一致");
			return;
		}
		
		if(!FileHelper.isAlphanumeric(password))
		{
			AppUtils.showLongToast("密码只能是字母和数字");
			return;
		}
		
		
		if(password.length() < 6)
		{
			AppUtils.showLongToast("密码至少6位");
			return;
		}
		
		RequestTask requestTask = new RequestTask();
		// Must be set before execute so doInBackground reads this password rather than an older
		// value.
		newPassword = password;
		requestTask.execute(MODE_RESET_PASSWORD);
	}
	
	/**
	 * Network access is checked first, then that the address is non-empty and well formed. Only
	 * then is the trimmed address stored in email, which the verify and reset requests also send.
	 */
	private void submitEmail()
	{
		if(!FileHelper.isNetworkAvailable(CiDaoApplication.getAppContext()))
		{
			FileHelper.showMessageDialog("您需要先联网", "", false, this);
			return;
		}		
		
		String mail = emailEditText.getText().toString().trim();
		if(mail.length() == 0)
		{
			AppUtils.showLongToast("请输入您的邮箱");
			return;
		}
		
		if(!FileHelper.isValidEmail(mail))
		{
			AppUtils.showLongToast("邮箱格式错误");
			return;
		}
		
		RequestTask requestTask = new RequestTask();
		email = mail;
		requestTask.execute(MODE_REQUEST_CODE);
	}
	
	/**
	 * The code must be non-empty and contain only digits. For example, " 4821 " is trimmed to
	 * "4821" and accepted, while "48a1" is rejected.
	 */
	private void submitCheckCode()
	{
		String code = checkCodeEditText.getText().toString().trim();
		if(code.length() == 0)
		{
			AppUtils.showLongToast("请输入验证码");
			return;
		}
		
		if(!isDigitsOnly(code))
		{
			AppUtils.showLongToast("验证码为纯数字");
			return;
		}
		
		RequestTask requestTask = new RequestTask();
		checkCode = code;
		requestTask.execute(MODE_VERIFY_CODE);
	}
	
	/**
	 * Returns true when no character outside 0-9 is found, so an empty string also returns true.
	 * submitCheckCode rejects empty input before calling this.
	 */
	public boolean isDigitsOnly(String str) 
	{
	    return !Pattern.compile("[^0-9]").matcher(str).find();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		// Sends each step button to its submit method. A button is enabled only while its fields
		// have text, as set by the watchers in onCreate.
		switch(view.getId())
		{
			case R.id.confirmButton:
				submitNewPassword();
				break;
			case R.id.nextStepButton:
				submitEmail();
				break;
			case R.id.codeSubmitButton:
				submitCheckCode();
				break;				
			case R.id.return_btn:
				finish();				
				break;
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		
		forgetPasswordManager = new ForgetPasswordManager();
		
		checkCodeEditText = (EditText) findViewById(R.id.checkCodeEditText);
		codeSubmitButton = (Button) findViewById(R.id.codeSubmitButton);
		thirdStepGroup = (ViewGroup) findViewById(R.id.thirdStepGroup);
		
		nextStepButton = (Button) findViewById(R.id.nextStepButton);
		confirmButton = (Button) findViewById(R.id.confirmButton);
		sendInfoTextView = (TextView) findViewById(R.id.sendInfoTextView);
		
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		passwordConfirmEditText = (EditText) findViewById(R.id.passwordConfirmEditText);
		
		firstStepGroup = (ViewGroup) findViewById(R.id.firstStepGroup);
		secondStepGroup = (ViewGroup) findViewById(R.id.secondStepGroup);
		
		// Each watcher enables its step's button only while the related field is non-empty.
		// Trimming and full validation happen later in the submit methods, so input made only of
		// spaces still enables the button.
		emailEditText.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				nextStepButton.setEnabled(emailEditText.length() > 0);
			}
		});
		
		passwordEditText.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Both password watchers compute the same condition, so the button reflects both
				// fields whichever one changed.
				confirmButton.setEnabled(passwordEditText.length() > 0
						&& passwordConfirmEditText.length() > 0);
			}
		});
		
		passwordConfirmEditText.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				confirmButton.setEnabled(passwordEditText.length() > 0
						&& passwordConfirmEditText.length() > 0);
			}
		});
		
		checkCodeEditText.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				codeSubmitButton.setEnabled(checkCodeEditText.length() > 0);
			}
		});
		
		nextStepButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		codeSubmitButton.setOnClickListener(this);
		
		// The buttons start disabled because the watchers fire only on later edits, not for the
		// initial empty text.
		nextStepButton.setEnabled(false);
		confirmButton.setEnabled(false);
		codeSubmitButton.setEnabled(false);
		
		// Only the email step is visible at start. RequestTask.onPostExecute moves forward from
		// here.
		firstStepGroup.setVisibility(View.VISIBLE);
		secondStepGroup.setVisibility(View.GONE);
		thirdStepGroup.setVisibility(View.GONE);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setTitle("忘记密码");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// The separate shadow view is shown only below Lollipop and stays hidden on newer
		// versions.
		View shadowView = findViewById(R.id.toolbar_shadow);
		shadowView.setVisibility(View.GONE);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			shadowView.setVisibility(View.VISIBLE);
		}
		else
		{
			shadowView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch(id)
		{
			// The up arrow enabled above closes the screen.
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void doNothing()
	{
		
	}	
	
	@Override
	protected void onPause()
	{
		super.onPause();		
		// The tracker's pause and resume calls are paired in these two lifecycle methods.
		StatTrackerHolder.getInstance().onActivityPaused(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		StatTrackerHolder.getInstance().onActivityResumed(this);
		// Registers this as the current activity in CiDaoApplication for code that looks it up
		// there.
		CiDaoApplication.setCurrentActivity(this);
	}
	
}
