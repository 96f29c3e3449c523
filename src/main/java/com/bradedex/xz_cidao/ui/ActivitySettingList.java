/*
 * Shows the settings screen and sends taps on its rows and logout button through one click
 * handler, which opens dialogs or other screens. onCreate binds the views and registers the
 * activity itself as their listener, so onClick dispatches by view id. The feature-toggle dialog
 * reads its initial checks from UserPrefs and writes each change back while it is still open.
 * Cache clearing and logout both ask for confirmation first. Logout is refused while a sync is
 * running; otherwise it ends the session and starts the login screen in a fresh task.
 */
package com.bradedex.xz_cidao.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncControllerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ReminderHelper;
import com.bradedex.xz_cidao.tool.UserPrefs;

import app.data.FileHelper;

import java.io.File;
import java.util.Arrays;

public class ActivitySettingList extends AppCompatActivity implements View.OnClickListener {
	protected Button logoutButton;
	protected ViewGroup changePasswordGroup, toggleGroup, aboutGroup, cacheGroup;
	private View toolbarShadow;

	/**
	 * Returns a new array one element longer than the input, with value in the last slot, and
	 * leaves the input unchanged. For example, {} with 0 gives {0}, and {0} with 2 then gives {0,
	 * 2}.
	 */
	private Integer[] appendToArray(Integer[] array, Integer value) {
		Integer[] result = Arrays.copyOf(array, array.length + 1);
		result[result.length - 1] = value;
		return result;
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here fall through to default and do nothing.
		switch (v.getId()) {
			case R.id.return_btn:
				finish();
				break;
			case R.id.logoutButton:
				showLogoutDialog();
				break;
			case R.id.changePasswordGroup:
				openChangePassword();
				break;
			case R.id.aboutGroup:
				openAbout();
				break;
			case R.id.cacheGroup:
				showClearCacheDialog();
				break;
			case R.id.toggleGroup:
				showFeatureToggles();
				break;
			default:
				break;
		}
	}

	private void openAbout() {
		Intent intent = new Intent(ActivitySettingList.this,
				ActivityAbout.class);
		startActivity(intent);
	}

	private void openChangePassword() {
		// Only login platform 0 opens the password screen; any other value shows a toast instead.
		int loginType = SyncManagerHolder.getInstance().getLoginPlatform();
		if (loginType == 0) {
			Intent intent = new Intent(ActivitySettingList.this,
					ActivityChangePassword.class);
			startActivity(intent);
		} else {
			AppUtils.showLongToast("关联登录，无需修改密码");
		}
	}

	private void showTodoMessage() {
		FileHelper.showMessageDialog("TODO", "", false, this);
	}

	private void showFeatureToggles() {
		// Item positions 0, 1 and 2 must match the indices appended below and the switch cases in
		// the selection callback, so reordering the items means changing all three.
		final String[] items = {
				"关闭音效",
				"开启离线登录\n（不同步学习数据，有丢失数据风险）",
				"关闭简单闯关" };
		// Indices are appended in ascending order for each enabled preference; for example, voice
		// off plus hard mode gives {0, 2}.
		Integer[] selected = new Integer[] {};
		if (UserPrefs.isCloseVoiceEffect()) {
			selected = appendToArray(selected, 0);
		}
		if (UserPrefs.isCloseStartupSync()) {
			selected = appendToArray(selected, 1);
		}
		if (UserPrefs.isHardChallengeMode()) {
			selected = appendToArray(selected, 2);
		}

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title("功能开关")
                .items(items)
                .itemsCallbackMultiChoice(selected, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        boolean isCloseVoiceEffect = false;
                        boolean isCloseStartupSync = false;
                        boolean isHardChallenge = false;
                        for (int i = 0; i < which.length; i++) {
                            switch (which[i]) {
                                case 0:
                                    isCloseVoiceEffect = true;
                                    break;
                                case 1:
                                    isCloseStartupSync = true;
                                    break;
                                case 2:
                                    isHardChallenge = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        UserPrefs.setCloseVoiceEffect(isCloseVoiceEffect);
                        UserPrefs.setCloseStartupSync(isCloseStartupSync);
                        UserPrefs.setHardChallengeMode(isHardChallenge);
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // autoDismiss is off, so the positive button has to close the dialog
                        // itself.
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Unchecks every item and writes all three preferences as false. The
                        // dialog stays open because autoDismiss is off.
                        dialog.clearSelectedIndices();

                        UserPrefs.setCloseVoiceEffect(false);
                        UserPrefs.setCloseStartupSync(false);
                        UserPrefs.setHardChallengeMode(false);
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .positiveText("确定")
                .neutralText("恢复默认")
                .autoDismiss(false);

        MaterialDialog mdialog = builder.build();
        // Runs however the dialog closes, whether by confirm or cancel. It warns if the
        // offline-login flag (item 1) is still on.
        mdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (UserPrefs.isCloseStartupSync())
                    AppUtils.showLongToast("离线登录已开启，您的学习数据有丢失风险，建议关闭。");
            }
        });
		mdialog.show();

	}

	private void showClearCacheDialog() {
		// Integer division by 1048576 (1024 × 1024) gives whole megabytes and truncates, so
		// 1,572,864 bytes shows as 1M.
		int cacheSize = (int) (AppUtils
				.folderSize(new File(AppUtils.getVcacheDir())) / 1048576L);
		int available = (int) (AppUtils.getExternalRoot().getUsableSpace()
				/ 1048576L);
		String content = String.format("共有%dM视频缓存，SD卡还有%dM可用。", cacheSize,
				available);
		MaterialDialog mdialog = new MaterialDialog.Builder(this)
                .title("清除视频缓存")
                .content(content)
                .negativeText("取消")
                .positiveText("清除")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The cache is cleared and the toast shown before the dialog closes.
                        clearCache();
                        dialog.dismiss();
                    }
                })
                .build();
        mdialog.show();

	}

	private void clearCache() {
		AppUtils.clearVcache();
		AppUtils.showLongToast("缓存已清除");
	}

	private void showLogoutDialog() {
		// While a sync is running, only a message dialog appears and the logout confirmation is
		// not offered.
		if (SyncControllerHolder.getInstance().isSyncing()) {
			FileHelper.showMessageDialog(getResources().getString(R.string.s_is_syncing),
					"", false, ActivitySettingList.this);
		} else {
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
					.title("退出当前用户")
					.iconRes(R.drawable.ic_launcher)
					.limitIconToDefaultSize()
					.content("离开小胖，也要好好学习哦！")
					.negativeText("取消")
					.positiveText("退出")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onNegative(MaterialDialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void onPositive(MaterialDialog dialog) {
							// The dialog is dismissed first, then the logout sequence runs.
							dialog.dismiss();
							logout();
						}
					});
			builder.cancelable(true);
			MaterialDialog dialog = builder.build();

            dialog.show();
		}
	}

	private void logout() {
		// Order: end the session, reset reminder tags, then leave for the login screen.
		SyncManagerHolder.getInstance().logout();
		ReminderHelper.resetTags();
		navigateToLogin();
	}

	protected void navigateToLogin() {
		Intent intent = new Intent(this, ActivityLogin.class);
		// CLEAR_TASK together with NEW_TASK removes every activity in the task, this one included,
		// so Back from the login screen cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// The login screen scales in while this screen gets no exit animation.
		overridePendingTransition(R.anim.activity_scale_alpha_in,
				R.anim.activity_none);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_list_u2);

		// Each id must exist in this layout; otherwise findViewById returns null and the
		// setOnClickListener calls below throw.
		logoutButton = findViewById(R.id.logoutButton);
		changePasswordGroup = findViewById(R.id.changePasswordGroup);
		toggleGroup = findViewById(R.id.toggleGroup);
		aboutGroup = findViewById(R.id.aboutGroup);
		cacheGroup = findViewById(R.id.cacheGroup);

		changePasswordGroup.setOnClickListener(this);
		aboutGroup.setOnClickListener(this);
		toggleGroup.setOnClickListener(this);
		cacheGroup.setOnClickListener(this);
		logoutButton.setOnClickListener(this);

		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar can return null, so the title and up arrow are only set when a bar
		// exists.
		if (actionBar != null) {
			actionBar.setTitle("设置");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		toolbarShadow = findViewById(R.id.toolbar_shadow);
		toolbarShadow.setVisibility(View.GONE);
		// The shadow view ends up visible only below API 21 and hidden on 21 and above.
		if (Build.VERSION.SDK_INT < 21) {
			toolbarShadow.setVisibility(View.VISIBLE);
		} else {
			toolbarShadow.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// The up arrow enabled in onCreate closes this screen the same way Back does.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onActivityResumed below, so the tracker sees each visible period start and
		// end.
		StatTrackerHolder.getInstance().onActivityPaused(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatTrackerHolder.getInstance().onActivityResumed(this);
		// Registers this activity with the application each time it returns to the foreground.
		CiDaoApplication.setCurrentActivity(this);

	}

}
