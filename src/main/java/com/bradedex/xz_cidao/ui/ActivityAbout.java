/*
 * Shows the about screen with the version name from UserPrefs, a toolbar with an up arrow, and
 * links that open the privacy policy and user agreement in ActivityWebPage. The menu offers those
 * two pages and ActivityDeleteAccount. initViews starts an UpdateAgent version check when the
 * network is available, and updateApp asks for an update check directly. The activity stays on the
 * default EventBus from onCreate until onDestroy, and it reports each pause and resume to the
 * shared stat tracker.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.module.zzupdate.ApkUpdater;
import com.bradedex.xz_cidao.module.zzupdate.UpdateAgent;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.ui.event.UiStateHolders.VersionCheckedEvent;

import de.greenrobot.event.EventBus;

public class ActivityAbout extends AppCompatActivity implements View.OnClickListener {
	protected TextView versionText;
	protected TextView userAgreementText;
	protected TextView privacyPolicyText;

	private Button button;
	private View toolbarShadow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about_u2);
		
		// Registering needs at least one public onEvent method, which the class declares at its
		// end. The matching unregister is in onDestroy, so the bus drops this activity once it is
		// destroyed.
		EventBus.getDefault().register(this);
		
		initViews();
	}

	private void openDeleteAccount() {
		Intent intent = new Intent(this, ActivityDeleteAccount.class);
		startActivity(intent);
	}

	/**
	 * The privacy and agreement pages share ActivityWebPage and differ only in the title and URL
	 * extras, whose keys must match the ones that activity reads.
	 */
	private void openPrivacyPolicy() {
		Intent intent = new Intent(this, ActivityWebPage.class);
		intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "隐私政策");
		intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "http://www.app-site.example/docs/privacy.html");
		startActivity(intent);
	}

	private void openUserAgreement() {
		Intent intent = new Intent(this, ActivityWebPage.class);
		intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "用户使用协议");
		intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", "http://www.app-site.example/docs/agreement.html");
		startActivity(intent);
	}

	private void initViews() {
		versionText = findViewById(R.id.versionTextView);
		userAgreementText = findViewById(R.id.user_agreement_text);
		privacyPolicyText = findViewById(R.id.privacy_policy_text);

		userAgreementText.setOnClickListener(this);
		privacyPolicyText.setOnClickListener(this);

		CharSequence versionname = UserPrefs.getVersionName();
		// String concatenation turns a null version name into "Ver: null" instead of throwing.
		versionText.setText("Ver: "+versionname);
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        
        ActionBar ab = getSupportActionBar();
  	    // getSupportActionBar can return null, so the title and up arrow are set only when a bar
  	    // exists.
  	    if (ab!=null){
  	    	ab.setTitle("关于");
  	    	ab.setDisplayHomeAsUpEnabled(true);
  	    }
  	    toolbarShadow = findViewById(R.id.toolbar_shadow);
  	    toolbarShadow.setVisibility(View.GONE);

		// The automatic version check runs only when a network is available; without one, nothing
		// is started here.
		if (ApkUpdater.isNetworkAvailable(getApplicationContext()))
	    {
	    	UpdateAgent updateAgent = UpdateAgent.getInstance(this, true);
	    	updateAgent.startVersionCheck();
	    }
	}


	/**
	 * The View parameter gives this the shape of a click handler. It asks UpdateAgent for an
	 * update check from this activity.
	 */
	public void updateApp(View v) {
		UpdateAgent.getInstance(this, true).activityCheckForUpdate();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.privacy_policy_text) {
			openPrivacyPolicy();
		} else if (id == R.id.user_agreement_text) {
			openUserAgreement();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.about_menu, menu);
        return true;
    }

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The three custom items return true so the event stops here. The up arrow
		// (android.R.id.home) closes the screen, and any other item goes to the superclass.
		int id = item.getItemId();
		if (id == R.id.action_PrivacyPolicy) {
			openPrivacyPolicy();
			return true;
		} else if (id == R.id.action_UserAgreement) {
			openUserAgreement();
			return true;
		} else if (id == R.id.action_DeleteAccount) {
			openDeleteAccount();
			return true;
		}
		int i = item.getItemId();
		if (i == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatTrackerHolder.getInstance().onActivityPaused(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatTrackerHolder.getInstance().onActivityResumed(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops the bus from delivering events to an activity
		// that is being torn down.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	// EventBus 事件回调
	@SuppressWarnings("unused")
	public void onEvent(VersionCheckedEvent e) {
	}
}
