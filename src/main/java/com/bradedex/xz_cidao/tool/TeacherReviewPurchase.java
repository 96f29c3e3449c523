/*
 * Runs the purchase flow for one good through a shared singleton. open() stores the good id and
 * context, then shows a full-screen detail dialog. Tapping subscribe or the detail area starts
 * PurchaseCheckTask, which asks the server whether the good can be bought and writes the price and
 * flag into this object. If that check succeeds, a payment dialog lets the user pick Alipay or
 * WeChat Pay, and its purchase button hands off to handlePayment. open() must come first, because
 * every dialog and the task read goodId and context from the fields it sets.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.ErrorState;
import app.data.FileHelper;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.EHolder;
import com.bradedex.xz_cidao.base.PayFlowManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.SubscribeInfo;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class TeacherReviewPurchase {
    /**
     * Created lazily by getInstance(); each open() call overwrites goodId and context on this one
     * shared object.
     */
    static TeacherReviewPurchase instance = null;
    /**
     * Cast to Activity in several places, so the caller must pass an Activity.
     */
    Context context;
    /**
     * Written by PurchaseCheckTask from the first out-slot of checkPurchase; it chooses the branch
     * in handlePayment.
     */
    boolean purchasable;
    /**
     * Server-supplied price string from the second out-slot of checkPurchase; shown in the payment
     * dialog and passed on to both payment providers.
     */
    String price;

    // 1: Alipay, 0: WeChat Pay
    int payMethod = 1;
    int goodId;

    /**
     * The good id is passed as both the request code and the subject id; as an AsyncTask it has to
     * be started from the UI thread, as the click listeners do.
     */
    private void runCheck(){
        PurchaseCheckTask task = new PurchaseCheckTask();
        task.execute(goodId, goodId);
    }

    /**
     * A buyable good starts the chosen provider's purchase, or does nothing if SubscribeInfo has
     * no purchase info for it. Otherwise it calls AlipayPurchase.serveItems with an empty list and
     * posts an IdValueT event carrying the good id.
     */
    private void handlePayment(boolean purchasable, int payMethod){
        if(purchasable){
            SubscribeInfo.PurchaseInfo purchaseInfo = SubscribeInfo.getInstance().getPurchaseInfo(goodId);
            if(purchaseInfo == null){
                return;
            }
            switch (payMethod){
                case 0:
                    EHolder.getInstance().buyServe(goodId, SyncManagerHolder.getInstance().getUserId(), purchaseInfo.purchaseClass, price, (Activity)context);
                    break;
                case 1:
                    AlipayPurchase.buyServe(goodId, SyncManagerHolder.getInstance().getUserId(), purchaseInfo.purchaseClass, price);
                    break;
            }

        } else {
            AlipayPurchase.serveItems(goodId, new ArrayList<>());
            EventBus.getDefault().post(new UiStateHolders.IdValueT(goodId));
        }
    }

    public static TeacherReviewPurchase getInstance(){
        if(instance == null){
            instance = new TeacherReviewPurchase();
        }
        return instance;
    }

    /**
     * Shows a modal progress dialog, runs the server check off the UI thread, then opens the
     * payment dialog or an error dialog.
     */
    public class PurchaseCheckTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;
        boolean success = true;
        String message;
        int subjectId = 0;
        int requestCode = 0;

        public PurchaseCheckTask() {
            // Built on the caller's thread from the outer context, so open() must have set it
            // first.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            requestCode = params[0];
            subjectId = params[1];
            String coin = String.format("%d", SubscribeInfo.getInstance().getPurchaseInfo(goodId).currentPrice);
            boolean s1[] = new boolean[1];
            String s2[] = new String[1];
            // The single-element arrays act as out-parameters: s1[0] receives the purchasable flag
            // and s2[0] the price, while the return value reports whether the call succeeded.
            boolean success = SyncManagerHolder.getInstance().checkPurchase(requestCode, s1, s2);
            // A failure with error code 2 is retried exactly once; other failures fall straight
            // through.
            if(!success && ErrorState.getErrorCode() == 2){
                success = SyncManagerHolder.getInstance().checkPurchase(requestCode, s1, s2);

            }
            // The local success hides this field, so the field is reached through
            // PurchaseCheckTask.this; it holds the purchasable flag, not the call result.
            PurchaseCheckTask.this.success = s1[0];
            PurchaseCheckTask.this.message = s2[0];

            // Written on the background thread and read later on the UI thread by
            // showPurchaseDialog and handlePayment.
            price = s2[0];
            purchasable = s1[0];


            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before either branch, so the progress dialog never outlives the check.
            AppUtils.dismissDialogSafely(progressDialog);
            if (result) {
                showPurchaseDialog();
            } else {
                String errMsg = ErrorState.getErrorMessage();
                int errCode = ErrorState.getErrorCode();
                // Code 100 opens an update dialog saying the item is off sale and asking the user
                // to upgrade; any other code shows a generic communication error with details from
                // AppUtils.buildErrorMessage.
                if (errCode == 100) {
                    FileHelper.showUpdateDialog("商品已下架，请升级到最新版再购买", "", (Activity) context);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errCode, errMsg), false, (Activity) context);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Expects values[0] to be a decimal integer; any other string throws
            // NumberFormatException.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    /**
     * payMethod lives on the singleton, so the last method picked is preselected the next time
     * unless cancel reset it to 1.
     */
    private void showPurchaseDialog(){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_subscribe_teacher_review);
        TextView orderGoodName_TextView = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        TextView orderGoodPrice_TextView = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);
        TextView originalPriceView = (TextView) dialog.findViewById(R.id.original_price_textView);
        TextView contact = (TextView) dialog.findViewById(R.id.contactButton);
        RelativeLayout aliPayButton = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxPayButton = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        ImageView aliPayChecked = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        ImageView wxPayChecked = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

        SubscribeInfo.PurchaseInfo purchaseInfo = SubscribeInfo.getInstance().getPurchaseInfo(goodId);
        // With no purchase info, name and prices keep the layout's defaults; the old price is
        // drawn struck through next to the server price.
        if(purchaseInfo != null) {
            orderGoodName_TextView.setText(purchaseInfo.purchaseClass);
            orderGoodPrice_TextView.setText(String.format("¥%s", price));
            originalPriceView.setText(String.format("¥%d", purchaseInfo.originalPrice));

            originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // A value other than 0 or 1 leaves both check icons as the layout sets them.
        if(payMethod == 1){
            wxPayChecked.setVisibility(View.GONE);
            aliPayChecked.setVisibility(View.VISIBLE);
        } else if(payMethod == 0){
            aliPayChecked.setVisibility(View.GONE);
            wxPayChecked.setVisibility(View.VISIBLE);
        }

        aliPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payMethod = 1;
                wxPayChecked.setVisibility(View.GONE);
                aliPayChecked.setVisibility(View.VISIBLE);
            }
        });

        wxPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payMethod = 0;
                aliPayChecked.setVisibility(View.GONE);
                wxPayChecked.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling resets the choice to Alipay before telling PayFlowManager the payment
                // was cancelled.
                payMethod = 1;
                dialog.dismiss();
                PayFlowManager.getInstance().onPayCancelled();
            }
        });

        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showContactDialog((Activity) context, "VL");
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before payment starts; only the two known methods reach
                // handlePayment.
                dialog.dismiss();
                if(payMethod == 1 || payMethod == 0) {
                    handlePayment(purchasable, payMethod);
                }
            }
        });

        dialog.show();
    }

    /**
     * Both the subscribe text and the detail area close the dialog and start the purchase check;
     * the video button uses SubscribeInfo's own good id rather than this object's goodId.
     */
    public void showDetailDialog(){
        final Dialog dialog = new Dialog(context, R.style.dialog_full_screen);
        // The layout's root must be a LinearLayout, because the inflated view is cast to one.
        ViewGroup viewChild = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.teacher_review_detail_info, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(viewChild);
        ImageView exit_ImageView = viewChild.findViewById(R.id.exit_ImageView);
        TextView title_textView = viewChild.findViewById(R.id.title_textView);
        TextView subtitle_textView = viewChild.findViewById(R.id.subtitle_textView);
        TextView detailInfo_TextView = viewChild.findViewById(R.id.detailInfo_TextView);
        TextView notice_textView = viewChild.findViewById(R.id.notice_textView);
        TextView subscribe_textView = viewChild.findViewById(R.id.subscribe_textView);
        RelativeLayout detail_relativeLayout = viewChild.findViewById(R.id.detail_relativeLayout);
        LinearLayout playVideo_linearLayout = viewChild.findViewById(R.id.playVideo_linearLayout);

        SubscribeInfo.SubscribeDetail subscribeDetail = SubscribeInfo.getInstance().getSubscribeDetail(goodId);

        // With no detail for the good, every text keeps its layout default.
        if(subscribeDetail != null){
            title_textView.setText(subscribeDetail.title);
            subtitle_textView.setText("(" + subscribeDetail.subTitle + ")");
            detailInfo_TextView.setText(subscribeDetail.detailInfo);
            notice_textView.setText("注：" + subscribeDetail.notice);
        }

        subscribe_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                runCheck();
            }
        });

        detail_relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                runCheck();
            }
        });

        playVideo_linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LessonGoodManager.playIntroVideo(SubscribeInfo.getInstance().getGoodId(), (Activity) context);
            }
        });

        exit_ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Entry point: goodId and context must be set before showDetailDialog, which reads both.
     */
    public void open(int goodId, Context context){
        this.goodId = goodId;
        this.context = context;
        showDetailDialog();
    }
}
