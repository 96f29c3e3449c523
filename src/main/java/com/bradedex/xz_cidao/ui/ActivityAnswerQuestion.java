/*
 * Hosts the question-and-answer screen: a ViewPager with one QuestionTypeFragment tab, fed by
 * questionItems, which loadQuestions fills from QuestionSyncHelper before posting a
 * QuestionsLoadedEvent. onCreate sets up the toolbar, then the data, then the views, then starts
 * loading; initData must run before initViews because the pager adapter reads fragments. Asking a
 * question passes a ban check, the unsolved-question limit and, when questions cost coins, a
 * balance dialog. The buy-coin path leads to a package dialog, then a payment-method dialog, then
 * startPayment. Opening a question fetches a fresh copy, posts a QuestionUpdatedEvent when it is
 * newer, and starts ActivityQuestionDetails.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.BookInfoHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.WxPayManager;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import com.bradedex.xz_cidao.ui.widget.QuestionSyncHelper;

import app.data.ErrorState;
import app.data.FileHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ActivityAnswerQuestion extends AppCompatActivity implements View.OnClickListener{
	private ViewPager viewPager;
	private CommonTabLayout tabLayout;
	/**
	 * Backs TabPagerAdapter. It is built in initData and must exist before initViews sets the
	 * adapter, because getCount and getItem read it directly.
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * Holds the user's own questions first, then the top questions, in the order loadQuestions
	 * appends them. getQuestionItems hands out this list itself, not a copy.
	 */
	private List<AnswerQuestionItem> questionItems = new ArrayList<AnswerQuestionItem>();
	/**
	 * Marks where the user's own questions end in questionItems. For example, 3 own items and 5
	 * top items give currentIndex 3: indexes 0 to 2 are the user's and 3 to 7 are top items.
	 */
	public int currentIndex;
	public ViewGroup emptyView;
	public ViewGroup loadErrorView;
	public ViewGroup loadingView;
	private TextView retryButton;
	/**
	 * Read once in initData from UserPrefs. A value of 0 or less lets the ask action skip the coin
	 * dialog entirely.
	 */
	private int questionCost;
	
	/**
	 * Supplies CommonTabLayout with one tab's title and its selected and unselected icon
	 * resources.
	 */
	final private class TabEntry implements CustomTabEntity{
		private String title;
		private int selectedIcon;
		private int unselectedIcon;
		
		TabEntry(String title, int selectedIcon, int unselectedIcon){
			this.title = title;
			this.selectedIcon = selectedIcon;
			this.unselectedIcon = unselectedIcon;
		}
		@Override
		public int getTabSelectedIcon() {
			return selectedIcon;
		}
		@Override
		public String getTabTitle() {
			return title;
		}
		@Override
		public int getTabUnselectedIcon() {
			return unselectedIcon;
		}
	}
	
	private class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter{
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}
	}
	
	
	/**
	 * The only button is positive, and it leads to openPackageDetail.
	 */
	private void showVipDialog(){
		new MaterialDialog.Builder(this)
        .title("成为最最课堂用户吧!")
        .titleColor(getResources().getColor(R.color.answer_queston_orange_color))
        .content("报名最最课堂任一付费课程，即可获得专业教师的提问权限～")
        .positiveText("确定")
        .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                openPackageDetail();
            }
        })
        .show();
	}
	
	//显示购买金币对话框
	private void showBuyCoinDialog(){		
		// Stops with a toast before any dialog when FileHelper.checkPermission fails.
		if(!FileHelper.checkPermission(this)){
			AppUtils.showLongToast("请先联网");
			return;
		}
		
		new MaterialDialog.Builder(this)
	       .title("购买金币")
	       .items(new String[] { "60金币 ￥2.00", "600金币 ￥9.90", "3000金币 ￥44.90" })
	        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
	        	// listSelect
	        	@Override
	        	public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
	        		dialog.dismiss();
	        		showPaymentDialog(which);
	        		return true;
	        	}
	        })
	       .positiveText("付款")
	       .negativeText("取消")
	       .neutralText("联系客服")
	       .callback(new MaterialDialog.ButtonCallback() {
	           @Override
	           public void onNegative(MaterialDialog paymentDialog) {
	        	   paymentDialog.dismiss();
	           }

	           @Override
	           public void onNeutral(MaterialDialog neutral) {
	        	   AppUtils.showContactDialog(ActivityAnswerQuestion.this, "FS");
	           }

	           @Override
	           public void onPositive(MaterialDialog paymentDialog) {
	        	   paymentDialog.dismiss();
	           }
	       })
	       .autoDismiss(false)
	       .show();
	}

	private void openPackageDetail(){
		Intent intent = new Intent(this, ActivityPackageDetail.class);
		// The good id comes from the shared BookInfoHolder at click time, not from this activity's
		// state.
		intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", BookInfoHolder.getInstance().getGoodId());
		startActivity(intent); 
	}
	
	private void setupViewPager(){
		// The tab listener and the page listener below keep the tabs and the pager in step in both
		// directions; switching from a tab jumps without animation.
		tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
			
			@Override
			public void onTabSelect(int position) {
				viewPager.setCurrentItem(position, false);
			}
			
			@Override
			public void onTabReselect(int position) {
			}
		});
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				tabLayout.setCurrentTab(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		viewPager.setCurrentItem(0);
	}
	
	private void initData(){
		questionCost = UserPrefs.getCostPoint();
		fragments = new ArrayList<Fragment>();
		// Exactly one fragment is added, matching the single TabEntry built in initViews; the tab
		// count and the page count must stay equal.
		fragments.add(new QuestionTypeFragment());
	}

	private void initToolbar(){
		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setTitle("一对一答疑");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	private void initViews(){
		viewPager = (ViewPager) findViewById(R.id.containerView);
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
		
		tabLayout = (CommonTabLayout) findViewById(R.id.tabLayout);
		ArrayList<CustomTabEntity> tabEntries = new ArrayList<CustomTabEntity>();
		tabEntries.add(new TabEntry("全部", R.drawable.answer_question_all, R.drawable.answer_question_all_gray));
		tabLayout.setTabData(tabEntries);
		emptyView = (ViewGroup) findViewById(R.id.empty_view);
		loadErrorView = (ViewGroup) findViewById(R.id.load_error_view);
		loadingView = (ViewGroup) findViewById(R.id.loading_view);
		retryButton = (TextView) findViewById(R.id.retry_btn);
		retryButton.setOnClickListener(this);
	}
	
	//询问是否询问
	private void showAskQuestionDialog(){		
		if(!FileHelper.checkPermission(this)){
			FileHelper.showMessageDialog(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, this);
			return;
		}
		
		// needBuyCoin stays true unless the balance exceeds one and a half times the cost. With a
		// cost of 10, a balance of 15 fails 15 > 15.0 and keeps the buy button, while 16 hides it.
		boolean needBuyCoin = true;
		int coinBalance = SyncManagerHolder.getInstance().getCurrentPoint();
		if(coinBalance > questionCost * 1.5){
			needBuyCoin = false;
		}
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
	       builder.content(String.format("您一共拥有%d金币，要花费%d金币进行提问吗？", coinBalance, questionCost))
	       .negativeText("取消")
	       .positiveText("提问")
	       .callback(new MaterialDialog.ButtonCallback() {
	           @Override
	           public void onNegative(MaterialDialog dialog) {
	        	   dialog.dismiss();
	           }

	           @Override
	           public void onNeutral(MaterialDialog neutral) {
	        	   showBuyCoinDialog();
	           }

	           @Override
	           public void onPositive(MaterialDialog dialog) {
	        	   dialog.dismiss();
	        	   // The shortfall message shows only for a balance above 0 and below the cost;
	        	   // for example, cost 10 and balance 4 stops here. A balance of 0, or of 10 or
	        	   // more, goes on to ActivityAskQuestion.
	        	   if(coinBalance > 0 && coinBalance < questionCost){
	        		   String msg = getResources().getString(R.string.s_your_need_more_money);
	        		   FileHelper.showMessageDialog(msg, "", false, ActivityAnswerQuestion.this);
	        		   return;
	        	   }
	        	   
	        	   Intent intent = new Intent(ActivityAnswerQuestion.this,
								ActivityAskQuestion.class);
					startActivity(intent);
	           }
	       });
	       
	       // The neutral button, and so the onNeutral path to showBuyCoinDialog, exists only when
	       // needBuyCoin is true.
	       if(needBuyCoin){
	    	   builder.neutralText("购买金币");
	       }
	       builder.cancelable(true);
	       builder.build().show();
	}
	
	private void showPaymentDialog(final int buyIndex){
		MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(
        new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                dialog.dismiss();
                // Indexes 0 and 1 are the two items added below, in that order; startPayment reads
                // them as its payment method.
                if(index != 0 && index != 1) return;
                startPayment(index, buyIndex);
            }
        });
		 // Create the adapter items
       adapter.add(new MaterialSimpleListItem.Builder(this).content("微信支付").icon(R.drawable.ic_wxpay).build());
       adapter.add(new MaterialSimpleListItem.Builder(this).content("支付宝支付").icon(R.drawable.ic_alipay).build());

       new MaterialDialog.Builder(this)
               .adapter(adapter, null)
               .show();
	}
	
	/**
	 * paymentMethod 0 goes through WxPayManager and 1 through AlipayPurchase. A buyIndex
	 * outside 0 to 2 or any other method starts no purchase. The price strings match the dialog
	 * labels.
	 */
	private void startPayment(int paymentMethod, int buyIndex){
		if(paymentMethod == 0){
	    	 if(buyIndex == 0){
	    		 // WxPayManager.pay also receives this activity, while AlipayPurchase.purchaseGold
	    		 // does not.
	    		 WxPayManager.getInstance().pay(60, SyncManagerHolder.getInstance().getUserId(), 
	    				 "购买60金币《最最日语金币平价套餐》", "2.00", 4, this);
	    	 }else if(buyIndex == 1){
	    		 WxPayManager.getInstance().pay(600, SyncManagerHolder.getInstance().getUserId(), 
	    				 "购买600金币《最最日语金币普通套餐》", "9.90", 4, this);
	    	 }else if(buyIndex == 2){
	    		 WxPayManager.getInstance().pay(3000, SyncManagerHolder.getInstance().getUserId(), 
	    				 "购买3000金币《最最日语金币豪华套餐》", "44.90", 4, this);
	    	 }
	     }else if(paymentMethod == 1){
	    	 if(buyIndex == 0){
	    		 AlipayPurchase.purchaseGold(60, SyncManagerHolder.getInstance().getUserId(), 
	    				 "购买60金币《最最日语金币平价套餐》", "2.00", 4);
	    	 }else if(buyIndex == 1){
	    		 AlipayPurchase.purchaseGold(600, SyncManagerHolder.getInstance().getUserId(), 
	    				 "购买600金币《最最日语金币普通套餐》", "9.90", 4);
	    	 }else if(buyIndex == 2){
	    		 AlipayPurchase.purchaseGold(3000, SyncManagerHolder.getInstance().getUserId(), 
	    				 "购买3000金币《最最日语金币豪华套餐》", "44.90", 4);
	    	 }
	     }
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.answer_question_menu, menu);
        return true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_question);
		
		initToolbar();
		initData();
		initViews();
		loadQuestions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id){
		case R.id.action_ask_question:{
			boolean canSend = true;
			// An account whose quiz auth is "ban" sees the deban dialog and goes no further.
			if(!UserPrefs.getQuizAuth().isEmpty() && UserPrefs.getQuizAuth().equals("ban")){
				QuestionSyncHelper.showDebanDialog(this);
				return true;
			}

			// The count covers all of questionItems, so it is 0 until loading succeeds. With a
			// limit of 3, three unsolved questions already block asking.
			int unsolvedCount = countUnsolvedQuestions();
			canSend = unsolvedCount < UserPrefs.getUnclosedQuestionLimit();
			if(!canSend){
				FileHelper.showMessageDialog("未解决的问题过多",
						"请您进入已回复的问题中，把问题标记为“已解决”，或者删除一些无用的问题。才能继续提问。",
						false,
						this);
				return true;
			}

			// A positive cost goes through the balance dialog; otherwise ActivityAskQuestion opens
			// directly.
			if(questionCost > 0){
				showAskQuestionDialog();
			}else{
				Intent intent = new Intent(ActivityAnswerQuestion.this,
						ActivityAskQuestion.class);
				startActivity(intent);
			}
			return true;
		}
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public List<AnswerQuestionItem> getQuestionItems(){
		return questionItems;
	}

	/**
	 * Counts items whose stat is 1, leaving out those whose question tag is 10, across both the
	 * user's and the top questions.
	 */
	public int countUnsolvedQuestions(){
		int count = 0;
		for(AnswerQuestionItem item : getQuestionItems()){
			if(1 == item.getStat() ){
				if(10 != item.getQuestionTag()){
					count = count + 1;
				}
			}
		}

		return count;
	}

	/**
	 * Linear scan that returns the first position with a matching question id, or -1 for a null
	 * list or no match.
	 */
	public int indexOfQuestion(List<AnswerQuestionItem> itemList, int questionId){
		if(itemList == null) return -1;
		for(int i = 0; i < itemList.size(); i++){
			if(questionId == itemList.get(i).getQuestionId()){
				return i;
			}
		}
		
		return -1;
	}
	
	public int getCurrentIndex(){
		return currentIndex;
	}
	
	public void setCurrentIndex(int index){
		currentIndex = index;
	}

	/**
	 * Loads a fresh copy of the question before opening it. An update event is posted only when
	 * the fresh copy has an update time and the shown item has none or an earlier one, so
	 * unchanged items do not trigger a list refresh. On failure, no screen opens and the error
	 * code and message from ErrorState are shown.
	 */
	public void openQuestionDetail(final AnswerQuestionItem questionItem, final int cardPosition){
		QuestionSyncHelper.loadAnswerItem(this, questionItem.getQuestionId(),
				new QuestionSyncHelper.ItemResultCallback<AnswerQuestionItem>(){
					@Override
					public void onResult(boolean succeed,
										 AnswerQuestionItem resultObj){
						if(succeed){
							// 问题有更新时通知列表刷新
							if(resultObj.getUpdateTime() != null){
								if(questionItem.getUpdateTime() == null){
									EventBus.getDefault().post(new UiStateHolders.QuestionUpdatedEvent(resultObj));
								}else{
									if(resultObj.getUpdateTime().compareTo(questionItem.getUpdateTime()) > 0){
										EventBus.getDefault().post(new UiStateHolders.QuestionUpdatedEvent(resultObj));
									}
								}
							}
							Intent intent = new Intent(ActivityAnswerQuestion.this,
									ActivityQuestionDetails.class);
							intent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION", cardPosition);
							intent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL", resultObj);
							startActivity(intent);
						}else{
							String errMessage = ErrorState.getErrorMessage();
							FileHelper.showMessageDialog("通信错误，请稍候重试",
									AppUtils.buildErrorMessage(ErrorState.getErrorCode(), errMessage), false, ActivityAnswerQuestion.this);
						}
					}
				});
	}
	
	/**
	 * Without permission, this only swaps the loading view for the error view and posts no event.
	 * Otherwise the QuestionsLoadedEvent is posted after every result, success or not, carrying
	 * the succeed flag.
	 */
	public void loadQuestions(){
		if(!FileHelper.checkPermission(this)){
			loadingView.setVisibility(View.GONE);
			loadErrorView.setVisibility(View.VISIBLE);
			return;
		}
		QuestionSyncHelper.loadAnswerLists(new QuestionSyncHelper.DualResultCallback<List<AnswerQuestionItem>>(){
			@Override
			public void onResult(boolean succeed,
					List<AnswerQuestionItem> yourItems,
					List<AnswerQuestionItem> topItems) {
				if(succeed){
					// currentIndex takes the size of the user's list alone, so it marks the
					// boundary correctly only when questionItems was empty before this append.
					setCurrentIndex(yourItems.size());
					questionItems.addAll(yourItems);
					questionItems.addAll(topItems);
				}
				EventBus.getDefault().post(new UiStateHolders.QuestionsLoadedEvent(succeed));
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Retry hides the error view, shows the loading view and runs loadQuestions again, which
		// can show the error view once more if the check still fails.
		if(id == R.id.retry_btn){
			loadErrorView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadQuestions();
		}
		
	}

}
