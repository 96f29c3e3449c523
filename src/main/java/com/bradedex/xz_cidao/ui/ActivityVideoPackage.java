/*
 * Shows the video lesson packages for one good and takes the user through buying one, either
 * directly or, for locked goods, by first choosing a class. Tapping a card opens a detail dialog,
 * and buying then runs one of the AsyncTasks. Each task shows a non-cancelable progress dialog,
 * calls SyncManagerHolder in the background with one retry on error code 2, and reports failures
 * through FileHelper dialogs. A successful check hands off to WxPayManager or AlipayPurchase. The
 * result arrives later as a PaySuccessEvent over EventBus, which serves the items, posts a
 * PurchaseFinishedEvent and closes the activity. The fields payType, pendingPackageIndex,
 * selectedClassKey and classesByKey are shared by the dialogs, the tasks and the event callback.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.software.shell.fab.ActionButton;
import de.greenrobot.event.EventBus;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.PayFlowManager;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.base.WxPayManager;
import com.bradedex.xz_cidao.module.ClassGoodItem;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.LessonGoodManager.VideoPackage;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.pay.AlipayPurchase;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;
import app.data.ErrorState;
import app.data.FileHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity registers itself as the click listener of the floating action button, so onClick
 * only has to handle that one view id.
 */
public class ActivityVideoPackage extends AppCompatActivity implements View.OnClickListener {
    /**
     * Payment method codes kept in payType and passed into the purchase tasks; the purchase
     * buttons do nothing for any other value.
     */
    private static final int PAY_TYPE_WX = 0;

    private static final int PAY_TYPE_ALIPAY = 1;

    private ListView listView;

    private PackageAdapter adapter;

    /**
     * Packages shown in the list, loaded once in onCreate from LessonGoodManager for goodId. The
     * adapter holds this same list object, and the tasks and dialogs index into it by list
     * position.
     */
    private List<VideoPackage> packages;

    private ActionButton actionButton;

    /**
     * Index into packages of the purchase waiting for payment, or -1 when there is none. It is set
     * when a package check succeeds or when a locked good's class selection starts, and reset to
     * -1 when a new package purchase begins. onEvent and finishWithPurchase read it to pick the
     * package to serve.
     */
    private int pendingPackageIndex = -1;

    /**
     * Good id read from the launching intent, 0 if the extra is absent; loadPackages uses it to
     * choose which packages to fetch.
     */
    private int goodId = 0;

    /**
     * Set to true once RefreshPackagesTask finishes, whatever its result.
     */
    private boolean packagesRefreshed = false;

    /**
     * Key of the class last reported by the class spinner; it is cleared to empty when nothing is
     * selected. The class purchase button looks this key up in classesByKey.
     */
    String selectedClassKey = "";

    /**
     * Map from class key to class, rebuilt on each LoadClassesTask run from the freshly loaded
     * list; a later class overwrites an earlier one that has the same key.
     */
    Map<String, ClassGoodItem> classesByKey;

    /**
     * Payment method chosen in the pay dialogs. Every cancel and every dismissal puts it back to
     * Alipay, so a new dialog normally opens with Alipay checked.
     */
    int payType = PAY_TYPE_ALIPAY;

    /**
     * Loads the class list and extra fields for a locked good. It then either offers the classes
     * for purchase or, when the user already has a class, shows that class's info. Started through
     * loadClasses with the good id as its only parameter.
     */
    public class LoadClassesTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;
        boolean success = true;
        int goodId = 0;
        ArrayList<ClassGoodItem> classes = new ArrayList<ClassGoodItem>();
        Map<String, String> extras = new HashMap<String, String>();

        public LoadClassesTask() {
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        /**
         * Fills classes and extras through loadClassList. New collections are created on each run,
         * replacing the ones made by the field initializers.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            goodId = params[0];
            classes = new ArrayList<ClassGoodItem>();
            extras = new HashMap<String, String>();
            boolean success = SyncManagerHolder.getInstance().loadClassList(goodId, classes, extras);
            // Retry once when the first request fails with error code 2
            if (!success && ErrorState.getErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().loadClassList(goodId, classes, extras);
            }

            // Built on the worker thread before returning, so the map is ready when onPostExecute
            // and the class pay dialog read it. It is built even when loading failed, in which
            // case it may be empty.
            classesByKey = new HashMap<String, ClassGoodItem>();
            for (int i = 0; i < classes.size(); ++i) {
                classesByKey.put(classes.get(i).key, classes.get(i));
            }

            return success;
        }

        /**
         * Runs on the UI thread. It closes the progress dialog first and then branches on success.
         * On failure, error code 100 leads to an update dialog, and any other code leads to a
         * generic retry message built from the code and message in ErrorState.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                String goodPrice = extras.get("good_price");
                String goodName = extras.get("good_name");

                // The branch depends only on how many extras came back. With exactly two, the good
                // price and name are used and the class picker is shown. With any other count, the
                // user's class key and open time are read instead.
                if (extras.size() == 2) {
                    showClassPayDialog(goodId, goodPrice, goodName, classes);
                } else {
                    String userClassKey = extras.get("class_key");
                    String openDate = extras.get("user_class_open_time");

                    // Check if the class has been open
                    boolean classOpened = false;
                    // Today and the open date are both compared as eight-digit yyyyMMdd integers,
                    // so a later day gives a larger number. Here a class counts as opened only
                    // when today is strictly after its open date; the class pay dialog treats the
                    // open day itself as opened.
                    DateFormat df = new DateFormat();
                    String currentDate = (String) df.format("yyyyMMdd", new Date());
                    if (Integer.parseInt(currentDate) > Integer.parseInt(openDate)) {
                        classOpened = true;
                    }

                    // The user's class may be missing from the loaded list. In that case a
                    // withdrawn-class dialog is shown instead of looking up the class name.
                    ClassGoodItem classItem = classesByKey.get(userClassKey);
                    if (classItem == null) {
                        showClassInfoDialog(goodId, userClassKey, "课程已下架", String.format("该的课程已经不再销售。课程于%s开课。", openDate));
                    } else {
                        String userClassName = classItem.name;

                        if (classOpened) {
                            showClassInfoDialog(goodId, userClassKey, "微信课堂", String.format("%s%s已于%s开课。要在微信中好好学习哦。", goodName, userClassName, openDate));
                        } else {
                            showClassInfoDialog(goodId, userClassKey, "微信课堂", String.format("%s%s将于%s开课。请尽快加以上微信上课。", goodName, userClassName, openDate));
                        }
                    }
                }
            } else {
                String errMsg = ErrorState.getErrorMessage();
                int errCode = ErrorState.getErrorCode();
                if (errCode == 100) {
                    FileHelper.showUpdateDialog("商品已下架，请升级到最新版再购买", "", ActivityVideoPackage.this);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errCode, errMsg), false, ActivityVideoPackage.this);
                }
            }
        }

        /**
         * Shows the progress dialog before doInBackground starts. The dialog is non-cancelable, so
         * the user waits until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            if(progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    /*
    * Class Purchase
    */
    public class ClassPurchaseTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Checks that the chosen class still has a seat and, if so, starts the chosen payment for
         * it. The caller must set price and goodName before execute, as showClassPayDialog does;
         * the class key and pay type are fixed by the constructor.
         */
        private ProgressDialog progressDialog = null;
        public String classKey;
        /**
         * Starts as full, so checkClassSeat has to report a free seat before payment is offered.
         */
        boolean classFull = true;
        int goodId = 0;

        /**
         * Placeholder until the caller copies in the selected class's own price.
         */
        String price = "999999.99";
        String goodName;
        /**
         * The task keeps its own copy of the payment method, so later changes to the activity's
         * payType do not change a purchase that is already running.
         */
        int payType = PAY_TYPE_WX;

        //region Constructor
        public ClassPurchaseTask(String key, int payType) {
            this.payType = payType;
            this.classKey = key;
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }
        //endregion

        //region doInBackground
        @Override
        protected Boolean doInBackground(Integer... params) {
            // checkClassSeat reports fullness through a one-element array used as an out
            // parameter. The single retry on error code 2 reuses the same array, and the value is
            // read only after both attempts.
            goodId = params[0];
            boolean[] fullFlag = new boolean[1];
            boolean success = SyncManagerHolder.getInstance().checkClassSeat(goodId, classKey, fullFlag);
            if (!success && ErrorState.getErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().checkClassSeat(goodId, classKey, fullFlag);
            }

            classFull = fullFlag[0];
            return success;
        }
        //endregion

        //region onPostExecute
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                // Payment starts only when the server call succeeded and the class is not full. A
                // full class shows a message asking the user to pick another class.
                if (!classFull) {
                    // The class is looked up by key in the map built by LoadClassesTask. Its key
                    // and open date are sent with the payment, together with the current user id.
                    ClassGoodItem classItem = classesByKey.get(classKey);


                    if (payType == PAY_TYPE_WX) {
                        WxPayManager.getInstance().pay(classItem.key, goodName, classItem.openDate, goodId, SyncManagerHolder.getInstance().getUserId(), price, ActivityVideoPackage.this);
                    } else if (payType == PAY_TYPE_ALIPAY) {
                        AlipayPurchase.buyClassTicket(classItem.key, goodName, classItem.openDate, goodId, SyncManagerHolder.getInstance().getUserId(), price);
                    }
                } else {
                    FileHelper.showMessageDialog("班级刚刚报满，请选择其他班级吧。", "", false, ActivityVideoPackage.this);
                }
            } else {
                String errMsg = ErrorState.getErrorMessage();
                int errCode = ErrorState.getErrorCode();
                if (errCode == 100) {
                    FileHelper.showUpdateDialog("商品已下架，请升级到最新版再购买", "", ActivityVideoPackage.this);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errCode, errMsg), false, ActivityVideoPackage.this);
                }
            }
        }
        //endregion

        //region onProgressUpdate
        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
        //endregion

        //region onPreExecute
        @Override
        protected void onPreExecute() {
            if(progressDialog != null) {
                progressDialog.show();
            }
        }
        //endregion
    }

    /*
    * Package Purchase
    */
    public class PackagePurchaseTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Asks the server whether a package must be paid for at its latest price, then starts or
         * skips payment. Executed with two parameters: the package's good id and its index in
         * packages.
         */
        private ProgressDialog progressDialog = null;
        int goodId = 0;
        int packageId = 0;
        int packageIndex = 0;
        boolean fromCache = true;
        int payType = PAY_TYPE_WX;

        //region Constructor
        public PackagePurchaseTask(int payType) {
            this.payType = payType;
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }
        //endregion

        //region doInBackground
        @Override
        protected Boolean doInBackground(Integer... params) {
            goodId = params[0];
            packageIndex = params[1];
            // The package id sent to the server is the same value as the good id.
            packageId = goodId;

            // Reads the shared packages list from the worker thread. The index comes from the pay
            // dialog, which was opened for a position in that list.
            VideoPackage videoPackage = packages.get(packageIndex);
            String price = videoPackage.latestPrice;
            // checkPurchaseRequired writes its flag into this one-element array. True leads to a
            // real payment in startPayment; false leads to finishing without one.
            boolean[] cacheFlag = new boolean[1];
            boolean success = SyncManagerHolder.getInstance().checkPurchaseRequired(packageId, goodId, price, cacheFlag);
            if (!success && ErrorState.getErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().checkPurchaseRequired(packageId, goodId, price, cacheFlag);
            }

            fromCache = cacheFlag[0];
            return success;
        }
        //endregion

        //region onPostExecute
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);

            if (result) {
                // Recorded before payment starts, so that the later PaySuccessEvent, or the
                // immediate finish when no payment is needed, serves this package.
                pendingPackageIndex = packageIndex;
                VideoPackage videoPackage = packages.get(packageIndex);
                startPayment(videoPackage, fromCache, payType);
            } else {
                String errMsg = ErrorState.getErrorMessage();

                int errCode = ErrorState.getErrorCode();
                if (errCode == 100) {
                    FileHelper.showUpdateDialog("商品已下架，请升级到最新版再购买", "", ActivityVideoPackage.this);
                } else {
                    FileHelper.showMessageDialog("通信错误，请稍候重试", AppUtils.buildErrorMessage(errCode, errMsg), false, ActivityVideoPackage.this);
                }
            }
        }
        //endregion

        //region onProgressUpdate
        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
        //endregion

        //region onPreExecute
        @Override
        protected void onPreExecute() {
            if(progressDialog != null) {
                progressDialog.show();
            }
        }
        //endregion
    }

    /**
     * Refreshes a good's packages from the server and redraws the list. When the refresh succeeds
     * and the flag comes back true, the first row is replaced by the single package loaded for
     * good id 199.
     */
    public class RefreshPackagesTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;
        int goodId = 0;
        boolean fromCache = false;

        public RefreshPackagesTask() {
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            goodId = params[0];
            boolean[] cacheFlag = new boolean[1];
            boolean success = SyncManagerHolder.getInstance().refreshPackages(goodId, cacheFlag);
            if (!success && ErrorState.getErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().refreshPackages(goodId, cacheFlag);
            }

            fromCache = cacheFlag[0];
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);

            // Set even on failure, and the list is notified in every case, so the rows redraw from
            // whatever adapter.packages now holds.
            packagesRefreshed = true;
            if (result && fromCache) {
                // Only row 0 is replaced, and only when the loaded list is non-empty.
                // adapter.packages is the same list object as packages, so the dialogs and
                // finishWithPurchase also see the replacement.
                List<VideoPackage> packageTemp = LessonGoodManager.getInstance().loadSingleGoodPackage(199);
                if (packageTemp.size() > 0) {
                    VideoPackage singlePackage = packageTemp.get(0);
                    adapter.packages.set(0, singlePackage);
                }
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPreExecute() {
            if(progressDialog != null) {
                progressDialog.show();
            }
        }
    }


    /**
     * Starts class loading only for locked goods and does nothing for any other good. That is why
     * the detail dialog checks isLockedGood itself and opens the package pay dialog for other
     * goods.
     */
    private void loadClasses(int goodId) {
        if(!LessonGoodManager.isLockedGood(goodId)) {
            return;
        }

        new LoadClassesTask().execute(goodId);
    }

    private void openPayDialog(int index) {
        showPackagePayDialog(index);
    }

    /**
     * Ends a package purchase once the server check has passed. With the flag set, payment goes to
     * the WeChat Pay or Alipay helper with the package's good id, user id, name and latest price,
     * and completion comes back later through onEvent; any other pay type does nothing. With the
     * flag clear, the purchase completes at once.
     */
    private void startPayment(VideoPackage videoPackage, boolean fromCache, int payType) {
        if (fromCache) {
            if (payType == PAY_TYPE_WX) {
                AppUtils.shouldShowPrompt(String.format("VP start wxpay"));
                WxPayManager.getInstance().pay(videoPackage.goodId, SyncManagerHolder.getInstance().getUserId(), videoPackage.goodName, videoPackage.latestPrice, this);
            } else if (payType == PAY_TYPE_ALIPAY) {
                AppUtils.shouldShowPrompt(String.format("VP start alipay"));
                AlipayPurchase.buyGoldForItem(videoPackage.goodId, SyncManagerHolder.getInstance().getUserId(), videoPackage.goodName, videoPackage.latestPrice);
            }
        } else {
            // An empty trade number serves as the purchase label because no payment took place.
            // finish() only schedules the end of the activity, so both events below are still
            // posted after finishWithPurchase returns.
            int goodId = videoPackage.goodId;

            // No payment step: finish directly
            String tradeNo = "";

            finishWithPurchase(tradeNo);
            EventBus.getDefault().post(new UiStateHolders.GoodPurchasedEvent(goodId));
            EventBus.getDefault().post(new UiStateHolders.GoodStateChangedEvent(goodId));
        }
    }

    /**
     * Builds the order dialog for the package at index. It shows the package's name and price,
     * lets the user switch between Alipay and WeChat Pay, and runs PackagePurchaseTask on
     * purchase. Back and outside taps cannot close it; only its buttons can.
     */
    private void showPackagePayDialog(final int index) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pay_order);

        TextView orderGoodName_TextView = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        TextView orderGoodPrice_TextView = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);

        RelativeLayout alipayButton_RelativeLayout = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxpayButton_RelativeLayout = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliCheckedIcon_ImageView = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxCheckedIcon_ImageView = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);

        final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        final TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

        VideoPackage videoPackage = packages.get(index);
        orderGoodName_TextView.setText(videoPackage.goodName);
        orderGoodPrice_TextView.setText(String.format("¥%s", videoPackage.latestPrice));

        // The check icons follow payType when the dialog opens; after every dismissal that value
        // is Alipay.
        if (payType == PAY_TYPE_ALIPAY) {
            wxCheckedIcon_ImageView.setVisibility(View.GONE);
            aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        } else if (payType == PAY_TYPE_WX) {
            aliCheckedIcon_ImageView.setVisibility(View.GONE);
            wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        }

        alipayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = PAY_TYPE_ALIPAY;
                wxCheckedIcon_ImageView.setVisibility(View.GONE);
                aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);
            }
        });

        wxpayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = PAY_TYPE_WX;
                aliCheckedIcon_ImageView.setVisibility(View.GONE);
                wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel resets the payment method and tells PayFlowManager that the flow was
                // abandoned.
                payType = PAY_TYPE_ALIPAY;
                dialog.dismiss();
                PayFlowManager.getInstance().onPayCancelled();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                if (payType == PAY_TYPE_WX) {
                    AppUtils.shouldShowPrompt(String.format("VP try wxpay %d", packages.get(index).goodId));
                } else if (payType == PAY_TYPE_ALIPAY) {
                    AppUtils.shouldShowPrompt(String.format("VP try alipay %d", packages.get(index).goodId));
                }

                if (payType == PAY_TYPE_WX || payType == PAY_TYPE_ALIPAY) {
                    // Cleared while the check runs. Until PackagePurchaseTask succeeds, onEvent
                    // takes its locked-good branch instead of serving a package.
                    pendingPackageIndex = -1;
                    // The parameters are the package's good id and its list index, in the order
                    // doInBackground reads them.
                    new PackagePurchaseTask(payType).execute(packages.get(index).goodId, index);
                }
            }
        });

        dialog.setCancelable(false);
        // Every dismissal resets the payment method to Alipay, including the dismissal from the
        // purchase button. The purchase task keeps the value that was passed to its constructor.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                payType = PAY_TYPE_ALIPAY;
            }
        });
        dialog.show();
    }

    /**
     * Shows the class order dialog for a locked good. It offers a spinner of classes with status
     * suffixes, the open date and price of the selected class, and the payment method toggle. Its
     * purchase button checks the class again before running ClassPurchaseTask.
     */
    private void showClassPayDialog(final int goodId, String goodPrice, String goodName, ArrayList<ClassGoodItem> classList) {
        // With no classes there is nothing to pick, so a message is shown instead of the dialog.
        if (classList.size() == 0) {
            FileHelper.showMessageDialog("最近一周内暂无开班计划。如有需求请联系最最君。", "", false, ActivityVideoPackage.this);
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_class_pay_order);


        TextView openTimeTextView = (TextView) dialog.findViewById(R.id.openTimeTextView);
        TextView orderGoodName_TextView = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        TextView orderGoodPrice_TextView = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);

        RelativeLayout alipayButton_RelativeLayout = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxpayButton_RelativeLayout = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliCheckedIcon_ImageView = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxCheckedIcon_ImageView = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);

        final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        final TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);
        orderGoodName_TextView.setText(goodName);


        // Class Time Spinner
        Spinner spinnerTemp = (Spinner) dialog.findViewById(R.id.classTimeSpinner);
        // Spinner rows follow classList order one to one, so a spinner position is also an index
        // into classList.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(ActivityVideoPackage.this, R.layout.class_time_spinner_item) {
        };
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Ends as the index of the first class that is neither full nor opened, or 0 when every
        // class is full or opened. That class is selected by default and its open date and price
        // are shown.
        int firstNotOpenedIndex = -1;
        for (int i = 0; i < classList.size(); ++i) {
            ClassGoodItem classItem = classList.get(i);

            DateFormat df = new DateFormat();
            String currentDate = (String) df.format("yyyyMMdd", new Date());
            // Fullness is checked before the date, so a class that is both full and opened gets
            // only the full suffix.
            if (classItem.isFull()) {
                spinnerAdapter.add(classItem.name + "-已招满");
                continue;
            }

            // A class counts as opened from its open day onward: a today number equal to the open
            // date already matches.
            if (Integer.parseInt(currentDate) >= Integer.parseInt(classItem.openDate)) {
                spinnerAdapter.add(classItem.name + "-已开课");
                continue;
            }

            spinnerAdapter.add(classItem.name);
            if (firstNotOpenedIndex == -1) {
                firstNotOpenedIndex = i;
            }
        }

        if (firstNotOpenedIndex == -1) {
            firstNotOpenedIndex = 0;
        }

        spinnerTemp.setAdapter(spinnerAdapter);
        spinnerTemp.setSelection(firstNotOpenedIndex);


        ClassGoodItem classItemDefault = classList.get(firstNotOpenedIndex);
        openTimeTextView.setText(classItemDefault.openDate);
        orderGoodPrice_TextView.setText(String.format("¥%s", classItemDefault.price));


        final int goodTempId = goodId;
        spinnerTemp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions outside classList. selectedClassKey changes only here and in
                // onNothingSelected, so the purchase button uses whatever the spinner last
                // reported.
                if (position < classList.size()) {
                    ClassGoodItem classItem = classList.get(position);
                    orderGoodPrice_TextView.setText(String.format("¥%s", classItem.price));
                    openTimeTextView.setText(classItem.openDate);

                    selectedClassKey = classItem.key;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedClassKey = "";
            }
        });

        if (payType == PAY_TYPE_ALIPAY) {
            wxCheckedIcon_ImageView.setVisibility(View.GONE);
            aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        } else if (payType == PAY_TYPE_WX) {
            aliCheckedIcon_ImageView.setVisibility(View.GONE);
            wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        }

        alipayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = PAY_TYPE_ALIPAY;
                wxCheckedIcon_ImageView.setVisibility(View.GONE);
                aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);
            }
        });

        wxpayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = PAY_TYPE_WX;
                aliCheckedIcon_ImageView.setVisibility(View.GONE);
                wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                payType = PAY_TYPE_ALIPAY;
                dialog.dismiss();
                PayFlowManager.getInstance().onPayCancelled();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Looks up the selected class in the map from LoadClassesTask and checks again
                // that it is neither full nor opened, because the spinner also lists such classes.
                // If either check fails, a message is shown and this dialog stays open.
                ClassGoodItem item = classesByKey.get(selectedClassKey);
                if (item.isFull()) {
                    FileHelper.showMessageDialog("该班级已报满。", "", false, ActivityVideoPackage.this);
                    return;
                }

                DateFormat df = new DateFormat();
                String currentDate = (String) df.format("yyyyMMdd", new Date());
                if (Integer.parseInt(currentDate) >= Integer.parseInt(item.openDate)) {
                    FileHelper.showMessageDialog("该班级已开课。", "", false, ActivityVideoPackage.this);
                    return;
                }

                dialog.dismiss();
                AppUtils.shouldShowPrompt(String.format("CLASS pop pay choice"));
                if (payType == PAY_TYPE_WX) {
                    AppUtils.shouldShowPrompt(String.format("CLASS try wxpay %d", goodId));
                } else if (payType == PAY_TYPE_ALIPAY) {
                    AppUtils.shouldShowPrompt(String.format("CLASS try alipay %d", goodId));
                }

                if (payType == PAY_TYPE_WX || payType == PAY_TYPE_ALIPAY) {
                    // The task receives the key and payment method now, and the class's own price
                    // and the good name as fields before execute. goodTempId supplies the good id
                    // parameter.
                    ClassPurchaseTask task = new ClassPurchaseTask(selectedClassKey, payType);
                    task.price = item.price;
                    task.goodName = goodName;
                    task.execute(goodTempId);
                }
            }
        });

        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                payType = PAY_TYPE_ALIPAY;
            }
        });
        dialog.show();
    }

    /**
     * Shows a non-cancelable detail card for the package at index, with its price image, presale
     * or hot label, description and included items. For video packages, tapping the image plays an
     * intro video and tapping the description opens a sale-detail dialog. Purchase leads to class
     * loading for locked goods and to the package pay dialog for other goods.
     */
    private void showGoodDetailDialog(int index) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_good_detail);

        ImageView goodBackground_ImageView = (ImageView) dialog.findViewById(R.id.goodBackground_ImageView);
        ImageView goodPrice_ImageView = (ImageView) dialog.findViewById(R.id.goodPrice_ImageView);
        ImageView goodHotLabel_ImageView = (ImageView) dialog.findViewById(R.id.goodHotLabel_ImageView);
        ImageView playAudio_ImageView = (ImageView) dialog.findViewById(R.id.playAudio_ImageView);

        LinearLayout goodDescriptionArea = (LinearLayout) dialog.findViewById(R.id.goodDescriptionArea);

        TextView goodIncludeInfo_TextView = (TextView) dialog.findViewById(R.id.goodIncludeInfo_TextView);
        TextView goodDescription_TextView = (TextView) dialog.findViewById(R.id.goodDescription_TextView);

        TextView contactButton = (TextView) dialog.findViewById(R.id.contactButton);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

        final VideoPackage videoPackage = packages.get(index);
        final int goodId = videoPackage.goodId;

        // Locked goods get a class-choosing label on the purchase button, matching the
        // class-loading path taken on purchase.
        if (LessonGoodManager.isLockedGood(goodId)) {
            purchaseButton.setText("选班");
        }

        goodPrice_ImageView.setImageResource(LessonGoodManager.getPriceImageRes(goodId));
        // The price image height comes from LessonGoodManager for this good, the same way as in
        // the list rows.
        goodPrice_ImageView.getLayoutParams().height = LessonGoodManager.getCardHeight(videoPackage.goodId, false, getBaseContext());

        // Presale takes priority over hot when the tag matches both; with neither, the label is
        // hidden.
        if (LessonGoodManager.isPresale(videoPackage.tag)) {
            goodHotLabel_ImageView.setImageResource(R.drawable.ic_presale);
            goodHotLabel_ImageView.setVisibility(View.VISIBLE);
        } else if (LessonGoodManager.isHot(videoPackage.tag)) {
            goodHotLabel_ImageView.setImageResource(R.drawable.ic_hot);
            goodHotLabel_ImageView.setVisibility(View.VISIBLE);
        } else {
            goodHotLabel_ImageView.setVisibility(View.GONE);
        }

        final int imgId = LessonGoodManager.getGoodImageRes(goodId);
        if (LessonGoodManager.isVideoPackageId(goodId)) {
            playAudio_ImageView.setVisibility(View.VISIBLE);
            goodBackground_ImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LessonGoodManager.playIntroVideo(goodId, ActivityVideoPackage.this);
                }
            });

            goodDescriptionArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showSaleDetailDialog(videoPackage.goodId, ActivityVideoPackage.this);
                }
            });


            // On Lollipop and later the image is wrapped in a RippleDrawable so taps show press
            // feedback; older versions use the plain resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                goodBackground_ImageView.setImageDrawable(new RippleDrawable(
                        ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)),
                        ContextCompat.getDrawable(ActivityVideoPackage.this, imgId), null));
            } else {
                goodBackground_ImageView.setImageResource(imgId);
            }
        } else {
            // Non-video goods have no intro video, so the play icon is hidden and both click
            // handlers are cleared.
            playAudio_ImageView.setVisibility(View.GONE);
            goodIncludeInfo_TextView.setVisibility(View.VISIBLE);

            goodBackground_ImageView.setOnClickListener(null);
            goodDescriptionArea.setOnClickListener(null);
            goodBackground_ImageView.setImageResource(imgId);
        }

        // Both branches show the include text; the package branch formats it through %s before
        // setting it.
        if (LessonGoodManager.isPackageGood(videoPackage.tag)) {
            goodIncludeInfo_TextView.setVisibility(View.VISIBLE);
            goodIncludeInfo_TextView.setText(String.format("%s", videoPackage.include));
        } else {
            goodIncludeInfo_TextView.setVisibility(View.VISIBLE);
            goodIncludeInfo_TextView.setText(videoPackage.include);
        }

        goodDescription_TextView.setText(videoPackage.description);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                PayFlowManager.getInstance().onPayCancelled();
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showContactDialog(ActivityVideoPackage.this, "VP");
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

                if (LessonGoodManager.isLockedGood(goodId)) {
                    // Set before the classes load, so a later PaySuccessEvent is handled by
                    // finishWithPurchase for this package.
                    pendingPackageIndex = index;
                    loadClasses(goodId);
                } else {
                    openPayDialog(index);
                }
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    //region loadBackground
    private void loadBackground(final SimpleDraweeView draweeView, int backgroundResId) {
        // On Lollipop and later the drawable is set directly. Older versions load the resource
        // through a URI built by AppUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            draweeView.setImageDrawable(ContextCompat.getDrawable(this, backgroundResId));
        } else {
            draweeView.setImageURI(AppUtils.buildResUri(backgroundResId));
        }
    }
    //endregion

    private void setupToolbar() {
        // Installs the toolbar as the action bar with an up arrow, then sets up the package list
        // and the contact button. The adapter is bound to packages, so loadPackages must run
        // first, as onCreate ensures.
        Toolbar homeToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(homeToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("购买课程");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadowView = findViewById(R.id.toolbar_shadow);
        // The drawn shadow view is shown only below Lollipop; newer versions keep it hidden.
        shadowView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowView.setVisibility(View.VISIBLE);
        } else {
            shadowView.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.videoPackage_listView);
        adapter = new PackageAdapter(this, packages);
        listView.setAdapter(adapter);

        actionButton = (ActionButton) findViewById(R.id.conversationActionButton);
        actionButton.setOnClickListener(this);
    }

    private void loadPackages() {
        packages = LessonGoodManager.getInstance().loadPackages(goodId);
    }

    // ===========================================================
    // Override Methods
    // ===========================================================

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.conversationActionButton) {
            contactService();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_package);

        Intent intent = getIntent();
        // A missing extra gives 0, which loadPackages then uses as the good id.
        goodId = intent.getIntExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", 0);
        loadPackages();

        setupToolbar();
        // Registered last, so events are delivered only after the list and toolbar exist;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After unregistering, EventBus no longer keeps this finished activity or calls its
        // onEvent.
        EventBus.getDefault().unregister(this);
        AppUtils.shouldShowPrompt(String.format("VP Exit"));
    }

    // EventBus callbacks
    // -----------------------------------------------------------
    public void onEvent(UiStateHolders.PaySuccessEvent event) {
        // EventBus delivers PaySuccessEvent here through its onEvent method-name convention. A
        // pending package takes priority and is served with the event's label. Otherwise the
        // event's own id is used, but only for a locked good; any other event is ignored.
        if (pendingPackageIndex >= 0) {
            finishWithPurchase(event.label);
        } else if (LessonGoodManager.isLockedGood(event.id)) {
            finishWithGoodId(event.id, event.label);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up arrow simply closes this activity.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ===========================================================
    // Public Methods
    // ===========================================================

    public void contactService()
    {
        AppUtils.showContactDialog(this, "VP");
    }

    /**
     * Serves the pending package's good ids, announces the purchase with the label and closes the
     * activity. pendingPackageIndex must be a valid index into packages when this is called.
     */
    public void finishWithPurchase(String label) {
        VideoPackage videoPackage = packages.get(pendingPackageIndex);
        AlipayPurchase.serveItems(videoPackage.goodId, videoPackage.goodIds);
        EventBus.getDefault().post(new UiStateHolders.PurchaseFinishedEvent(videoPackage.goodId, label));
        finish();
    }

    public void finishWithGoodId(int goodId, String label) {
        // Loads the package for the paid good on its own, independent of the list shown here; this
        // local list shadows the field.
        List<VideoPackage> packages = LessonGoodManager.getInstance().loadSingleGoodPackage(goodId);

        // If there is no package for that good, the event is ignored and the activity stays open.
        if(packages.size() == 0) {
            return;
        }

        VideoPackage videoPackage = packages.get(0);
        AlipayPurchase.serveItems(videoPackage.goodId, videoPackage.goodIds);
        EventBus.getDefault().post(new UiStateHolders.PurchaseFinishedEvent(videoPackage.goodId, label));
        finish();
    }

    //region showClassInfoDialog
    public void showClassInfoDialog(int goodId, String userClassKey, String title, String detailInfo) {
        // Shows the class info with a title and detail text. It also shows an identifier, made of
        // the class identifier, a dash and the class key, that the user can copy, and a button
        // that copies the contact WeChat account from string resources. The dialog uses the
        // application's current activity as its context.
        Dialog detailDialog = new Dialog(CiDaoApplication.getCurrentActivity());
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_class_info);

        //region View Match
        TextView shareTitle = (TextView) detailDialog.findViewById(R.id.shareTitle);
        TextView detailInfoTextView = (TextView) detailDialog.findViewById(R.id.detailInfoTextView);
        TextView copyWechatAccountTextView = (TextView) detailDialog.findViewById(R.id.copyWechatAccountTextView);
        TextView copyMessageTextView = (TextView) detailDialog.findViewById(R.id.copyMessageTextView);
        TextView identifyMessageTextView = (TextView) detailDialog.findViewById(R.id.identifyMessageTextView);
        //endregion

        shareTitle.setText(title);
        detailInfoTextView.setText(detailInfo);

        final String identifyMessage = AppUtils.getClassIdentifier(goodId) + "-" + userClassKey;
        identifyMessageTextView.setText(identifyMessage);



        copyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wechat = CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat);
                AppUtils.copyToClipboard(wechat);
                AppUtils.showLongToast("微信号已复制");
            }
        });

        copyMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(identifyMessage);
                AppUtils.showLongToast("验证信息已复制");
            }
        });

        TextView okButton = (TextView) detailDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
            }
        });

        // Non-cancelable, so only the OK button closes it.
        detailDialog.setCancelable(false);
        detailDialog.show();
    }
    //endregion

    // ===========================================================
    // Inner Class
    // ===========================================================

    class PackageAdapter extends BaseAdapter {
        /**
         * Draws one card per package and opens the detail dialog when a card's image is tapped.
         * Its packages list is the activity's list, so a replacement made through it shows after
         * notifyDataSetChanged.
         */
        private Context context;

        public List<VideoPackage> packages;
        private View.OnClickListener detailClickListener;

        public PackageAdapter(Context c, List<VideoPackage> packs) {
            context = c;
            packages = packs;

            // One listener is shared by all rows. Each row's image carries its position as a tag,
            // and the range check skips any position that is no longer in the list.
            detailClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    if (index >= 0 && index < getCount()) {
                        showGoodDetailDialog(index);
                    }
                }
            };
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, which is enough because the adapter does not declare
            // stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //Prepare view holder
            ViewHolder holder;
            // Inflates a row and caches its child views in a ViewHolder only when there is no
            // recycled view; otherwise the holder stored as the view's tag is reused.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_video_package_list, parent, false);

                holder = new ViewHolder();
                holder.topSpace = convertView.findViewById(R.id.topSpace_View);
                holder.purchaseHint = (TextView) convertView.findViewById(R.id.purchaseHint_TextView);
                holder.background = (SimpleDraweeView) convertView.findViewById(R.id.background_SimpleDraweeView);
                holder.priceIcon = (ImageView) convertView.findViewById(R.id.goodPrice_ImageView);
                holder.hotLabel = (ImageView) convertView.findViewById(R.id.hotLabel_ImageView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows keep the visibility from their last use, so the optional views are
            // hidden first and then shown only for the matching position or tag.
            holder.topSpace.setVisibility(View.GONE);
            holder.purchaseHint.setVisibility(View.GONE);
            holder.hotLabel.setVisibility(View.GONE);

            // The top spacer appears only above the first card, and the purchase hint only on the
            // second row.
            if (position == 0) {
                holder.topSpace.setVisibility(View.VISIBLE);
            }

            if (position == 1) {
                holder.purchaseHint.setVisibility(View.VISIBLE);
            }


            VideoPackage videoPackage = packages.get(position);
            if (LessonGoodManager.isPresale(videoPackage.tag)) {
                holder.hotLabel.setImageResource(R.drawable.ic_presale);
                holder.hotLabel.setVisibility(View.VISIBLE);
            } else if(LessonGoodManager.isHot(videoPackage.tag)) {
                holder.hotLabel.setImageResource(R.drawable.ic_hot);
                holder.hotLabel.setVisibility(View.VISIBLE);
            }

            int goodId = videoPackage.goodId;
            int backgroundId = LessonGoodManager.getGoodImageRes(goodId);
            loadBackground(holder.background, backgroundId);

            holder.priceIcon.setImageResource(LessonGoodManager.getPriceImageRes(goodId));
            holder.priceIcon.getLayoutParams().height = LessonGoodManager.getCardHeight(goodId, false, getBaseContext());

            // The position is stored on the image for detailClickListener and is reset on every
            // bind, so a recycled view always reports its current row.
            holder.background.setTag(position);
            holder.background.setOnClickListener(detailClickListener);
            return convertView;
        }

        /**
         * Cached child views of one row, kept as the row view's tag.
         */
        class ViewHolder {
            View topSpace;
            TextView purchaseHint;
            SimpleDraweeView background;
            ImageView priceIcon;
            ImageView hotLabel;
        }
    }
}
