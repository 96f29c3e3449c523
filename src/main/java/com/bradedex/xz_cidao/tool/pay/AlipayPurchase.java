/*
 * Starts Alipay purchases for lessons, packages, courses, class tickets, services and gold, then
 * applies the result once payment succeeds. Each public buy method records what is being bought in
 * shared static fields, checks its text and price, builds an order map and hands it to
 * PayOrderTask. The task asks SyncManagerHolder for an order string on a worker thread, passes it
 * to AlipayClient.payV2, and posts the returned map to the static handler. On status "9000" the
 * handler calls handlePaySuccess, which reads the static fields to serve the item, post EventBus
 * events and upload the sale log. Those fields therefore describe whichever buy call ran last.
 */
package com.bradedex.xz_cidao.tool.pay;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bradedex.xz_cidao.base.MessageHolder;
import com.bradedex.xz_cidao.base.PackageInfoHolder;
import com.bradedex.xz_cidao.base.StatTrackerHolder;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import de.greenrobot.event.EventBus;

public class AlipayPurchase {
    /**
     * Gold quantity, written only by purchaseGold and sent in the gold events that
     * handlePaySuccess posts for purchaseType 3.
     */
    protected static int amount=0;
    /**
     * Id of the bought item; purchaseGold sets it to 0. After a non-gold payment it goes into
     * tracking, serving and every posted event.
     */
    protected static int itemId=0;
    /**
     * Set only by buyClassTicket and reset to empty by every other buy; handlePaySuccess sends it
     * with PaySuccessEvent for action types 7 and 8.
     */
    protected static String classKey="";
    /**
     * Chooses the serving branch in handlePaySuccess. Value 3 is the gold path, which returns
     * early. Values 1, 2 and 7 serve the item, while 5 and 6 serve nothing.
     */
    protected static int purchaseType =0;
    /**
     * Chooses which EventBus events handlePaySuccess posts; purchaseGold copies it from its type
     * argument.
     */
    protected static int actionType=0;
    /**
     * PayOrderTask.onPostExecute sends MSG_PAY_RESULT; an MSG_AUTH_RESULT message only has its
     * object shown in a toast.
     */
    private static final int MSG_PAY_RESULT = 1;
    private static final int MSG_AUTH_RESULT = 2;

    /**
     * Receives the map returned by AlipayClient.payV2 and turns its resultStatus into either a
     * toast or a call to handlePaySuccess.
     */
    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only "9000" applies the purchase. "6001" and "8000" get their own toasts,
                    // and any other status, including null, is reported as a failure.
                    if (TextUtils.equals(resultStatus,"9000")){
                        handlePaySuccess();
                    } else {
                        if(TextUtils.equals(resultStatus,"6001")){
                            AppUtils.showLongToast("支付取消");
                        }else {
                            if (TextUtils.equals(resultStatus, "8000")) {
                                AppUtils.showLongToast("支付结果确认中，请稍后重新登录即可。");
                            } else {
                                AppUtils.showLongToast("支付失败");
                            }
                        }
                    }
                    break;
                case MSG_AUTH_RESULT:
                    AppUtils.showLongToast("授权结果为：" + msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lesson purchase. purchaseType 1 serves the single item, and actionType 1 posts IdLabelD. The
     * amount argument is not stored; it becomes the study mode in the book subject.
     */
    public static boolean buyLesson(String bookName,int id,int amount,String good_name,String price){
        itemId=id;
        classKey="";
        purchaseType =1;
        actionType=1;
        return buyWordBook(bookName,id,amount,good_name,price);
    }

    /**
     * purchaseType 2 serves the whole list held by PackageInfoHolder, and actionType 2 posts
     * GoodPurchasedEvent.
     */
    public static boolean buyPackage(String bookName,int id,int amount,String good_name,String price) {
        itemId = id;
        classKey = "";
        purchaseType = 2;
        actionType=2;
        return buyWordBook(bookName, id, amount, good_name, price);
    }

    /**
     * The goods name doubles as the book name. purchaseType 5 serves nothing, and actionType 7
     * posts PaySuccessEvent with an empty class key plus the state and purchased events.
     */
    public static boolean buyGoldForItem(int id,int amount,String good_name,String price){
        itemId=id;
        classKey="";
        purchaseType=5;
        actionType=7;
        return buyWordBook(good_name,id,amount,good_name,price);
    }

    /**
     * An empty book name passes the space check, so only good_name and price are checked.
     * purchaseType 7 serves the item, and actionType 9 posts IdValueT.
     */
    public static boolean buyServe(int id,int amount,String good_name,String price){
        itemId=id;
        classKey="";
        purchaseType =7;
        actionType=9;
        return buyWordBook("",id,amount,good_name,price);
    }

        /**
         * Shares purchaseType 2 with buyPackage, so the package list is served, but actionType 4
         * posts both GoodStateChangedEvent and GoodPurchasedEvent.
         */
        public static boolean buyCourse(String bookName,int id,int amount,String good_name,String price) {
        itemId = id;
        classKey = "";
        purchaseType = 2;
        actionType = 4;
        return buyWordBook(bookName, id, amount, good_name, price);
    }

    /**
     * The static fields are written before any check, so a rejected call still replaces the
     * previous purchase's values.
     */
    public static boolean buyClassTicket(String key,String good_name,String open_time,int id,int format,String price){
        itemId=id;
        classKey=key;
        purchaseType=6;
        actionType=8;
        // Key, class name and open time must each be non-empty and free of spaces and hyphens; the
        // subject below joins them with single spaces.
        if(TextUtils.isEmpty(key) || key.contains(" ") || key.contains("-")){
            AppUtils.logDebug("Invalid class_key info: "+key);
            AppUtils.showLongToast("Key Error");
            return false;
        }
        if(TextUtils.isEmpty(good_name) ||  good_name.contains(" ") || good_name.contains("-")) {
            AppUtils.logDebug("Invalid good_name info: "+ good_name);
            AppUtils.showLongToast("班级名错误");
            return false;
        }
        if(TextUtils.isEmpty(open_time )|| open_time.contains(" ") || open_time.contains("-")){
            AppUtils.logDebug("Invalid open_time info: "+open_time);
            AppUtils.showLongToast("开课时间错误");
            return false;
        }
        // With name N1, key ab12, format 3, id 42 and open time 0901, the subject is 《N1》ab12 3 42
        // ab12 0901. It must stay under 128 characters.
        String subject = buildClassSubject( key, good_name, open_time, format, id, 1);
        if(subject.length()>=128) {
            AppUtils.showLongToast("商品信息过长，无法购买");
            return false;
        }

        // The price must parse as a number above zero; "0", "-1" and "abc" all get the same toast
        // and return false.
        Double price_;
        try{
            price_= Double.valueOf(price);
            if(price_<=0){
                AppUtils.showLongToast("价格错误，无法购买");
                return false;
            }
        }catch(NumberFormatException e){
            AppUtils.showLongToast("价格错误，无法购买");
            return false;
        }

        // Class tickets use the after-pay tip as the order body and 4 as the pay type passed to
        // requestPayOrder.
        Map<String,String> orderMap= buildOrderParams(subject,getAfterPayTip(),price_);
        (new PayOrderTask()).execute(orderMap,4);
        return true;
    }

    /**
     * m is both the quantity stored in amount and the last number of the subject. With name Gold,
     * format 2 and m 500, the subject is Gold 2 500. type becomes actionType, so only 4 or 5 post
     * a gold event.
     */
    public static boolean purchaseGold(int m,int format,String good_name,String price,int type){
        itemId=0;
        classKey="";
        actionType=type;
        amount=m;
        purchaseType =3;
        if(good_name.contains(" ")){
            AppUtils.logDebug("Invalid good name: "+ good_name);
            AppUtils.showLongToast("商品名错误");
            return false;
        }
        String subject = String.format("%s %d %d",good_name,format,m);
        if(subject.length()>=128) {
            AppUtils.showLongToast("商品信息过长，无法购买");
            return false;
        }
        Double price_;
        try{
            price_= Double.valueOf(price);
            if(price_<=0){
                AppUtils.showLongToast("价格错误，无法购买");
                return false;
            }
        }catch(NumberFormatException e){
            AppUtils.showLongToast("价格错误，无法购买");
            return false;
        }
        // Gold orders use a fixed body text and pay type 0 instead of 4.
        Map<String,String> orderMap= buildOrderParams(subject,"付款成功后，金币自动进入账户中。",price_);
        (new PayOrderTask()).execute(orderMap, 0);
        return true;

    }

    /**
     * Shared tail of the non-gold buys. bookName is only checked for spaces; the subject comes
     * from good_name, amount and id, with the goods detail tip as the body.
     */
    protected static boolean buyWordBook(String bookName,int id,int amount,String good_name,String price){
        if(bookName.contains(" ")){
            AppUtils.logDebug("Invalid book name: "+ bookName);
            AppUtils.showLongToast("词库名错误");
            return false;
        }
        if(good_name.contains(" ")){
            AppUtils.logDebug("Invalid good name: "+ good_name);
            AppUtils.showLongToast("商品名错误");
            return false;
        }
        // With good name N5, amount 2 and id 17, the subject is 《N5》最最日语教学讲解 2 17.
        String subject = buildBookSubject( good_name, amount, id, 1);
        if(subject.length()>=128) {
            AppUtils.showLongToast("商品信息过长，无法购买");
            return false;
        }
        Double price_;
        try{
            price_= Double.valueOf(price);
            if(price_<=0){
                AppUtils.showLongToast("价格错误，无法购买");
                return false;
            }
        }catch(NumberFormatException e){
            AppUtils.showLongToast("价格错误，无法购买");
            return false;
        }
        Map<String,String> orderMap= buildOrderParams(subject,getGoodsDetailTip(),price_);
        (new PayOrderTask()).execute(orderMap,4);
        return true;
    }

    /**
     * Runs from the handler on status 9000 and reads only the static fields, so it applies
     * whatever the latest buy call recorded.
     */
    public static void handlePaySuccess(){
        // Gold purchases show a toast, post a gold event for action types 4 and 5, and show a
        // prompt. They then return before the tracking, serving and sale log below.
        if(purchaseType ==3){
            AppUtils.showLongToast("支付成功");
            switch (actionType){
                case 4:
                    EventBus.getDefault().post(new UiStateHolders.IdValueE(amount));
                    break;
                case 5:
                    EventBus.getDefault().post(new UiStateHolders.IdValueF(amount));
                    break;
            }
            AppUtils.shouldShowPrompt(String.format("alipay buy gold succ %d",amount));
            return;
        }
        //支付成功
        AppUtils.showLongToast("支付成功");
        // itemId is tracked as a decimal string; for example, 42 becomes "42".
        StatTrackerHolder.getInstance().trackReachEvent("z5_reach_video_succ_purchase",String.format("%d", itemId));
        // Serving follows purchaseType and the next switch follows actionType, independently of
        // each other.
        switch (purchaseType) {
            case 1:
                //课时
                serveItem(itemId);
                break;
            case 2:
                //包
                serveItems(PackageInfoHolder.getInstance().getServeTotal(), PackageInfoHolder.getInstance().getServeList());
                break;
            case 4:
                StatTrackerHolder.getInstance().trackReachEvent("z5_reach_partner_succ_purchase", String.format("%d", itemId));
                serveItem(itemId);
                break;
            case 7:
                //辅导
                serveItem(itemId);
                break;
        }

        switch (actionType) {
            case 1:
                //课时
                EventBus.getDefault().post(new UiStateHolders.IdLabelD(itemId));
                break;
            case 2:
                //包
                EventBus.getDefault().post(new UiStateHolders.GoodPurchasedEvent(itemId));
                break;
            case 3:
            case 4:
                //课程
                EventBus.getDefault().post(new UiStateHolders.GoodStateChangedEvent(itemId));
                EventBus.getDefault().post(new UiStateHolders.GoodPurchasedEvent(itemId));
                break;
            case 6:
                EventBus.getDefault().post(new UiStateHolders.PurchaseRefresh());
                break;

            // These action types also send classKey, which is empty except after buyClassTicket.
            case 7:
            case 8:
                EventBus.getDefault().post(new UiStateHolders.PaySuccessEvent(itemId, classKey));
                EventBus.getDefault().post(new UiStateHolders.GoodStateChangedEvent(itemId));
                EventBus.getDefault().post(new UiStateHolders.GoodPurchasedEvent(itemId));
                break;
            case 9:
                EventBus.getDefault().post(new UiStateHolders.IdValueT(itemId));
                break;
        }
        // Uploads the sale log for the current user after every non-gold success.
        AppUtils.uploadSaleLog(SyncManagerHolder.getInstance().getUserId());
    }

    /**
     * params[0] must be the order map and params[1] an Integer pay type. inProgress is static, so
     * it is shared by all instances.
     */
    private static class PayOrderTask extends AsyncTask<Object, Void, String> {
        static Boolean inProgress = false;
        @Override
        protected String doInBackground(Object... params) {
            HashMap<String,String> order_map=(HashMap<String,String>)params[0];
            Integer pay_type=(Integer)params[1];
            StringBuilder error_info=new StringBuilder();
            // The flag is raised only around the blocking request; while it is set, a newly
            // executed task cancels itself in onPreExecute.
            inProgress=true;
            Boolean succ=SyncManagerHolder.getInstance().requestPayOrder(order_map,pay_type,error_info);
            inProgress=false;
            // On success, the text requestPayOrder wrote into the builder is returned as the order
            // string. On failure, an empty string tells onPostExecute there is nothing to pay.
            return succ? error_info.toString() : "";
        }

        @Override
        protected void onPostExecute(String result) {
            if(result.isEmpty()) return;
            Message msg = new Message();
            msg.what = MSG_PAY_RESULT;
            // The map from payV2 goes to the handler as MSG_PAY_RESULT.
            msg.obj = AlipayClient.payV2(result);
            handler.sendMessage(msg);
        }

        @Override
        protected void onPreExecute(){
            // A task cancelled before its work starts gets onCancelled instead of onPostExecute,
            // so no second payment is opened.
            if(inProgress){
                AppUtils.showLongToast("请求已发送，请稍后..");
                cancel(false);
            }
        }

    }

    @SuppressLint("DefaultLocale")
    private static Map<String,String> buildOrderParams(String subject, String body,Double total_amount){
        Map<String,String> order=new HashMap<>();
        order.put("subject",  subject);
        order.put("body",  body);
        order.put("out_trade_no", generateOutTradeNo());
        order.put("timeout_express",  "30m");
        order.put("total_amount",  String.format("%.2f",total_amount));
        order.put("product_code",  "QUICK_MSECURITY_PAY");
        return order;
    }


    /**
     * When compatible is 0, only the name and key are used. Any other value appends mode, id, the
     * key again and the open time, separated by spaces.
     */
    public  static String buildClassSubject(String class_key,String class_name,String openTime,int mode,int class_id,int compatible){
        if(compatible==0)return String.format("《%s》%s",class_name,class_key);
        else return String.format("《%s》%s %d %d %s %s",class_name,class_key,mode,class_id,class_key,openTime);
    }

    /**
     * Ten digits of month, day, hour, minute and second are followed by the absolute value of a
     * random int, then cut to 15 characters. At 03-05 14:07:09 with random 123456789, the result
     * is 030514070912345.
     */
    public static String generateOutTradeNo(){
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        Date date=new Date();
        String key=format.format(date);
        Random r = new Random();
        key=key+Math.abs(r.nextInt());
        key=key.substring(0,15);
        return key;
    }

    /**
     * When compatible is 0, the name is returned alone. Otherwise the name is set in 《》 and
     * followed by mode, id, study time and description.
     */
    public static String buildGoodsSubject(String name,String desc,String study_time,int study_mode, int good_id, int compatible){
        if(compatible==0)return name;
        else return String.format("《%s》 %d %d %s %s",name,study_mode,good_id,study_time,desc);
    }

    /**
     * When compatible is 0, hyphens are removed from the name. Otherwise the name is kept
     * unchanged and mode and id are appended; buyWordBook passes 1.
     */
    public static String buildBookSubject(String book_name,int study_mode, int book_id, int compatible){
        if(compatible==0)return String.format("《%s》最最日语教学讲解",book_name.replace("-",""));
        else return String.format("《%s》最最日语教学讲解 %d %d",book_name,study_mode,book_id);
    }

    /**
     * Serves one item through SyncManagerHolder, sends message 6 through MessageHolder, then shows
     * a prompt naming the id.
     */
    public static void serveItem(int id){
        SyncManagerHolder.getInstance().serve(id);
        MessageHolder.getInstance().sendMessage(6);
        AppUtils.shouldShowPrompt(String.format("serve %d",id));
    }

    /**
     * Same sequence as serveItem, but for a total and a list, which handlePaySuccess reads from
     * PackageInfoHolder.
     */
    public static void serveItems(int total, ArrayList<Integer> valid_list){
        SyncManagerHolder.getInstance().serveTotal(total,valid_list);
        MessageHolder.getInstance().sendMessage(6);
        AppUtils.shouldShowPrompt(String.format("serve total %d",total));
    }


    /**
     * Order body for class tickets.
     */
    public static String getAfterPayTip(){
        return "购买后请联系最最君上课。";
    }


    /**
     * Order body for buyWordBook and every buy that goes through it.
     */
    public static String getGoodsDetailTip(){
        return "商品详情见商品所在描述";
    }

    public static String getDetailTip(){
        return "具体详情请查看商品购买页";
    }


}
