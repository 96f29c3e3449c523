/*
 * Client calls to the app's servers. sendComment and the two registration methods gather values
 * from UserPrefs and the device, and sign them with an md5 of the raw values. They Base64-encode
 * most fields, send them through postForm, then read the XML answer with XPath. postForm does one
 * form POST with Apache HttpClient and returns the body or null. postWithCookie does a form POST
 * with HttpURLConnection, retries on I/O failure with longer timeouts, and carries a session
 * cookie through a one-element array. Failures are reported through ErrorState codes and status
 * text rather than thrown exceptions.
 */
package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import app.data.Downloader;
import app.data.ErrorState;

public class ServerApi
{
    /**
     * Server endpoints; the methods here post to the comm and sync bases, and several sync and
     * public paths appear under more than one name with the same value.
     */
    public static final String SYNC_BASE_URL = "http://127.0.0.1/zzsync/zuizui/";
    public static final String COMM_BASE_URL = "http://203.0.113.10/comm/";
    public static final String STAT_BASE_URL = "http://203.0.113.10/zzhanzi/stat/";
    public static final String VOICE_BASE_URL = "http://voice.appvendor.example/";
    public static final String NEW_USER_GUIDE_DATA_URL = "http://download.appvendor.example/good_data/zzvdata/event/new_user_guide/fifty_v1/encode/038a25c528a87d166ddee4d9976c1e15.dat";
    public static final String AGREEMENT_URL = "http://www.studysite.example/zzhanzi/agreement.html";
    public static final String PRIVACY_URL = "http://www.studysite.example/zzhanzi/privacy.html";
    public static final String ANDROID_DOWNLOAD_URL = "http://203.0.113.20/zzplay/redir.php?g=androidDownload";
    public static final String SALE_METHOD_IMAGE_URL = "http://image.appvendor.example/zuizui/app/sale/method/";
    public static final String PROMO_CODE = "189898";
    /**
     * Base read and connect timeouts for postWithCookie, multiplied by its retry scale; postForm
     * does not set timeouts.
     */
    public static final int READ_TIMEOUT_MS = 5000;
    public static final int CONNECT_TIMEOUT_MS = 4000;
    public static final String ZZLIVE_BASE_URL = "http://127.0.0.1/zzsync/zuizui/zzlive/";
    public static final String CLASS_QUEST_DATA_URL = "http://download.appvendor.example/zuizui/quest/class-quest/question-data/";
    public static final String MATCH_TALK_QUEST_URL = "http://download.appvendor.example/zuizui/quest/dailyQuest/matchTalk/";
    public static final String QUEST_BASE_URL = "http://download.appvendor.example/zuizui/quest/";
    public static final String PUSH_BASE_URL = "http://download.appvendor.example/zuizui/push/";
    public static final String DOWNLOAD_BASE_URL = "http://download.appvendor.example/";
    public static final String SHARE_LINK_URL = "http://127.0.0.1/zzsync/redir.php?g=shareLink";
    public static final String PARTNER_LESSON_JSON_URL = "http://127.0.0.1/zzsync/public/partner_lesson_json.txt";
    public static final String TODAY_TOPIC_JSON_URL = "http://127.0.0.1/zzsync/public/today_json_topic.txt";
    public static final String WXPAY_CLASS_NOTIFY_URL = "http://127.0.0.1/zzsync/wxpay/wxpay_class_notify.php";
    public static final String WXPAY_PARTNER_NOTIFY_URL = "http://127.0.0.1/zzsync/wxpay/wxpay_partner_notify.php";
    public static final String PUBLIC_BASE_URL = "http://127.0.0.1/zzsync/public/";

    /*check update*/
    public static final String UPDATE_CHECK_URL = "http://127.0.0.1/zzsync/public/get_update_info.php?msg=checkUpdate";

    public static final String SYNC_ROOT_URL = "http://127.0.0.1/zzsync/";
    public static final String SERVER_ROOT_URL = "http://127.0.0.1/";
    public static final String SYNC_SERVER_URL = "http://127.0.0.1/zzsync/";
    public static final String SOCIAL_BASE_DOWNLOAD_URL = "http://download.appvendor.example/zzsocialbase/";
    public static final String DOWNLOAD_ROOT_URL = "http://download.appvendor.example/";
    public static final String SOCIAL_BASE_STORAGE_URL = "http://assets.appvendor.example/zzsocialbase/";
    public static final String EMPTY_PATH = "";
    public static final String SYNC_API_ROOT_URL = "http://127.0.0.1/zzsync/";
    public static final String PUBLIC_URL = "http://127.0.0.1/zzsync/public/";
    public static final String ANDROID_SYNC_URL = "http://127.0.0.1/zzsync/android/";
    public static final String SOCIAL_SYNC_URL = "http://127.0.0.1/zzsync/social/";
    public static final String QUIZ_QUESTIONS_URL = "http://assets.appvendor.example/zzsocialbase/quiz_question/questions/";
    public static final String MY_STAT_URL = "http://127.0.0.1/zzsync/mystat/";
    public static final String STAT_LOG_URL = "http://127.0.0.1/zzsync/public/stat_log.php";
    public static final String COMM_SERVER_URL = "http://127.0.0.1/comm/";
    public static final String COMM_CONTENT_URL = "http://127.0.0.1/comm/content/";
    public static final String ALIPAY_NOTIFY_URL = "http://127.0.0.1/zzsync/pay/zzalipay_notify.php";
    public static final String ALIPAY_GOLD_NOTIFY_URL = "http://127.0.0.1/zzsync/pay/zzalipay_gold_notify.php";
    public static final String ALIPAY_PARTNER_NOTIFY_URL = "http://127.0.0.1/zzsync/pay/zzalipay_partner_notify.php";
    public static final String ALIPAY_CLASS_NOTIFY_URL = "http://127.0.0.1/zzsync/pay/zzalipay_class_notify.php";
    public static final String WXPAY_NOTIFY_URL = "http://127.0.0.1/zzsync/wxpay/wxpay_notify.php";
    public static final String WXPAY_GOLD_NOTIFY_URL = "http://127.0.0.1/zzsync/wxpay/wxpay_gold_notify.php";

    /**
     * 发送feed back
     *
     * @param mailAddress
     * @param content
     * @return 出错代码:
     * 0 : 成功
     * 20 : 本地xml写错
     * 200-299 : 内部网络错误
     */
    public static int sendComment(String mailAddress, String content) {
        // Preset to the no-response code; the paths below overwrite it with 20, 220 or the
        // server's own code.
        int ret_code = 200;

        String localeType = UserPrefs.getLanguage();
        String sys_info = UserPrefs.getSystemInfo();
        String cloudID = String.valueOf(SyncManagerHolder.getInstance().getUserId());
        String lastNoteName = UserPrefs.getLastNotebookName();

        // Free space on external storage in whole MiB, e.g. 5,368,709,120 usable bytes gives
        // 5120M.
        String size = String.format("%dM",
                (int) (AppUtils.getExternalRoot().getUsableSpace() / 1024 / 1024));
        int apiLevel = Build.VERSION.SDK_INT;
        int ver_code = UserPrefs.getVersionCode();

        // 添加手机参数
        Context ac = CiDaoApplication.getCurrentActivity();
        // Needs a current activity; if getCurrentActivity returns null, the getWindowManager call
        // a few lines down throws and nothing is sent.
        String screen_size_name = AppUtils.getScreenSizeName(ac);
        String screen_density_name = AppUtils.getDensityLabel(ac);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = CiDaoApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float density = ac.getResources().getDisplayMetrics().density;
        // Sizes in density-independent units: 1080 by 1920 pixels at density 3.0 give 360 by 640.
        float tHeight = metrics.heightPixels / density;
        float tWidth = metrics.widthPixels / density;
        String screenLabel = ac.getResources().getString(R.string.screen_string);

        String screen_info;
        // Display.getSize exists from API 13, so only then is the real pixel size appended; older
        // devices report the dp size alone.
        if (apiLevel >= 13) {
            int realWidth;
            int realHeight;
            Point realSize = new Point();
            display.getSize(realSize);
            realWidth = realSize.x;
            realHeight = realSize.y;

            screen_info = String.format("%s, %s, (%5.0f X %5.0f) %s (%d x %d)",
                    screen_size_name,
                    screen_density_name,
                    tWidth,
                    tHeight,
                    screenLabel,
                    realWidth,
                    realHeight
            );
        } else {
            screen_info = String.format("%s, %s, (%5.0f, %5.0f) %s",
                    screen_size_name,
                    screen_density_name,
                    tWidth,
                    tHeight,
                    screenLabel);
        }

        String radioByVer = "No-getRadioVersion";
        // getRadioVersion is missing on older platforms; the NoSuchMethodError leaves the
        // placeholder text in place.
        try {
            radioByVer = Build.getRadioVersion();
        } catch (NoSuchMethodError e) {
        }

        /*生成xml文档*/
        String xmlFile = "";
        // The os element joins the stored system info with radio version, model, ROM info, free
        // space and API level, comma separated.
        sys_info = sys_info + ", " + radioByVer + ", " + Build.MODEL + ", " + DeviceInfo.getRomInfo()
                + ", " + size + ", " + apiLevel;
        // Channel, last notebook name, error message, status text and error code, joined by
        // semicolons.
        String lastInfos = StatTracker.channelId + ";"
                + lastNoteName + "; "
                + AppUtils.buildErrorMessage(ErrorState.getErrorCode(), "")
                + ";" + ErrorState.getStatusText()
                + ";" + String.format("%d", ErrorState.getErrorCode());
        // Version name and code joined by a dash; it becomes the version attribute, part of the
        // signed text and the version field.
        String verInfo = UserPrefs.getVersionName()
                + "-" + ver_code;
        // sign first holds the APK signature hash for the apk_sign element and is reused further
        // down for the request signature.
        String sign = AppUtils.getSignatureHash(ac);
        // Country code, short time zone name and the local time formatted from seconds since the
        // epoch, separated by semicolons.
        String localInfo = Locale.getDefault().getCountry()
                + ";" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
                + ";" + AppUtils.formatDateTimeLocal(System.currentTimeMillis() / 1000);

        // Builds one comment element with a version attribute and nine child elements; any
        // serializer failure records error 33 and returns 20 before any network call.
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream _outStream = new ByteArrayOutputStream();
        try {
            serializer.setOutput(_outStream, "utf-8");
            serializer.startTag("", "comment");
            serializer.attribute("", "version", verInfo);
            serializer.startTag("", "content");
            serializer.text(content);
            serializer.endTag("", "content");
            serializer.startTag("", "email");
            serializer.text(mailAddress);
            serializer.endTag("", "email");
            serializer.startTag("", "locale");
            serializer.text(localeType);
            serializer.endTag("", "locale");
            serializer.startTag("", "os");
            serializer.text(sys_info);
            serializer.endTag("", "os");
            serializer.startTag("", "user_id");
            serializer.text(cloudID);
            serializer.endTag("", "user_id");
            serializer.startTag("", "screen");
            serializer.text(screen_info);
            serializer.endTag("", "screen");
            serializer.startTag("", "last_infos");
            serializer.text(lastInfos);
            serializer.endTag("", "last_infos");
            serializer.startTag("", "local_info");
            serializer.text(localInfo);
            serializer.endTag("", "local_info");
            serializer.startTag("", "apk_sign");
            serializer.text(sign);
            serializer.endTag("", "apk_sign");
            serializer.endTag("", "comment");
            serializer.endDocument();
            // The bytes were written as UTF-8 and are decoded with the platform default charset,
            // which is UTF-8 on Android.
            xmlFile = _outStream.toString();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorState.setError("xml write error " + e.getMessage(), 33);

	    	/*写错误*/
            ret_code = 20;

            return ret_code;
        }

        String mkey = UserPrefs.getIdentifyMkey();
        String nbtype = UserPrefs.getDefaultNoteType();
        // Request signature: md5 of the raw values, not their Base64 forms, in this exact order
        // and ending with the whole XML text; changing any value or the order changes the hash.
        sign = AppUtils.md5String(mailAddress + mkey + nbtype
                + verInfo
                + xmlFile);

        List<NameValuePair> params=new ArrayList<>(7);
        // Every field except code and sign is Base64 encoded through Downloader before posting.
        params.add(new BasicNameValuePair("code", String.format("%d", 25117)));
        params.add(new BasicNameValuePair("mail", Downloader.encodeBase64(mailAddress)));
        params.add(new BasicNameValuePair("mkey", Downloader.encodeBase64(mkey)));
        params.add(new BasicNameValuePair("nbtp", Downloader.encodeBase64(nbtype)));
        params.add(new BasicNameValuePair("version", Downloader.encodeBase64(verInfo)));
        params.add(new BasicNameValuePair("sign", sign));
        params.add(new BasicNameValuePair("comment", Downloader.encodeBase64(xmlFile)));
        // postForm returns null on any network failure after recording ErrorState code 23.
        String stream=postForm(params, ServerApi.COMM_BASE_URL);
        if (stream != null) {
            // 220 stays if the answer cannot be parsed or its code is not a number.
            ret_code = 220;
            try {
                InputSource src = new InputSource(new StringReader(stream));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = factory.newDocumentBuilder();
                Document domXml = db.parse(src);
                XPath xP = XPathFactory.newInstance().newXPath();
                // Answer forms: an empty /ans/stat means the code sits in a root code element;
                // succ maps to 0; any other stat takes /ans/code, so
                // <ans><stat>fail</stat><code>105</code></ans> returns 105.
                String sub = xP.evaluate("/ans/stat", domXml);
                if (sub.length() == 0) {
                    sub = xP.evaluate("/code", domXml);
                } else if (sub.equals("succ")) {
	    			/*成功了*/
                    sub = String.format("%d", 0);
                } else {
                    sub = xP.evaluate("/ans/code", domXml);
                }
                // An empty or non-numeric code throws NumberFormatException, which is caught below
                // and leaves 220.
                ret_code = Integer.parseInt(sub);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return ret_code;
        } else {
            return 200;
        }

    }

    /**
     * A help request is sent as feedback whose content is the device code.
     */
    public static int sendHelpRequest(String mailAddress, String deviceCode) {
        // Same return codes as sendComment; the device code travels in the content element.
        return sendComment(mailAddress, deviceCode);
    }

    /**
     * 注册账号
     *
     * @param email
     * @param password
     * @param username
     * @return false if failed
     */
    public static boolean register(String email, String password, String username) {
        boolean ret_val = false;


        String xml_rt = null;
        String channelId = StatTracker.channelId;
        String mkey = UserPrefs.getIdentifyMkey();
        String verInfo = UserPrefs.getVersionName();
        // The note type is fixed here, unlike sendComment, which reads it from UserPrefs; it
        // enters both the hash and the nbtype field.
        String nbType = "jpn";

        List<NameValuePair> params = new ArrayList<>(8);
        String sign;
        // The hash order (email, username, password, version, mkey, note type) differs from the
        // field order below and uses the raw values before Base64.
        sign = AppUtils.md5String(email +
                username +
                password +
                verInfo +
                mkey +
                nbType);
        params.add(new BasicNameValuePair("cmd", "app_register_sync_account"));
        params.add(new BasicNameValuePair("email", Downloader.encodeBase64(email)));
        params.add(new BasicNameValuePair("username", Downloader.encodeBase64(username)));
        params.add(new BasicNameValuePair("password", Downloader.encodeBase64(password)));
        params.add(new BasicNameValuePair("mkey", Downloader.encodeBase64(mkey)));
        params.add(new BasicNameValuePair("version", Downloader.encodeBase64(verInfo)));
        params.add(new BasicNameValuePair("nbtype", Downloader.encodeBase64(nbType)));
        params.add(new BasicNameValuePair("channel", Downloader.encodeBase64(channelId)));
        params.add(new BasicNameValuePair("sign", sign));
        // On null, postForm has already recorded error 23, so only false is returned.
        xml_rt = postForm(params, ServerApi.SYNC_BASE_URL);
        if (xml_rt == null) {
            return false;
        }

        try {

            InputSource src = new InputSource(new StringReader(xml_rt));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document domXml = db.parse(src);
            XPath xP = XPathFactory.newInstance().newXPath();
            // Only a stat of exactly succ counts as success; anything else, including a missing
            // stat, takes the error branch.
            xml_rt = xP.evaluate("/ans/stat", domXml);
            if (!xml_rt.equals("succ")) {
	    		/*get error msg*/
                xml_rt = xP.evaluate("/ans/msg", domXml);
                String err_code = xP.evaluate("/ans/code", domXml);
                // A missing or non-numeric code makes parseInt throw, and the catch below replaces
                // this error with code 33.
                ErrorState.setError("Get share fail: " + xml_rt, Integer.parseInt(err_code));
            } else {
                ret_val = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorState.setError("Decipher xml error: " + e.getMessage(), 33);
        }


        return ret_val;
    }

    /**
     * 注册账号 社交模块专用
     *
     * @param email
     * @param password
     * @param username
     * @param user_gender
     * @return false if failed
     */
    public static boolean socialRegister(String email, String password, String username, String user_gender) {
        boolean ret_val = false;

        String xml_rt = null;
        String channelId = StatTracker.channelId;
        String mkey = UserPrefs.getIdentifyMkey();
        String verInfo = UserPrefs.getVersionName();
        String nbType = "jpn";

        List<NameValuePair> params = new ArrayList<>(8);
        String sign;
        // Same signing as register, with user_gender appended last.
        sign = AppUtils.md5String(email +
                username +
                password +
                verInfo +
                mkey +
                nbType +
                user_gender);
        // A separate command from register plus a Base64 user_gender field; the answer is read the
        // same way as in register.
        params.add(new BasicNameValuePair("cmd", "social_app_register_sync_account"));
        params.add(new BasicNameValuePair("email", Downloader.encodeBase64(email)));
        params.add(new BasicNameValuePair("username", Downloader.encodeBase64(username)));
        params.add(new BasicNameValuePair("password", Downloader.encodeBase64(password)));
        params.add(new BasicNameValuePair("user_gender", Downloader.encodeBase64(user_gender)));
        params.add(new BasicNameValuePair("mkey", Downloader.encodeBase64(mkey)));
        params.add(new BasicNameValuePair("version", Downloader.encodeBase64(verInfo)));
        params.add(new BasicNameValuePair("nbtype", Downloader.encodeBase64(nbType)));
        params.add(new BasicNameValuePair("channel", Downloader.encodeBase64(channelId)));
        params.add(new BasicNameValuePair("sign", sign));
        xml_rt = postForm(params, ServerApi.SYNC_BASE_URL);
        if (xml_rt == null) {
            return false;
        }

        try {

            InputSource src = new InputSource(new StringReader(xml_rt));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document domXml = db.parse(src);
            XPath xP = XPathFactory.newInstance().newXPath();
            xml_rt = xP.evaluate("/ans/stat", domXml);
            if (!xml_rt.equals("succ")) {
	    		/*get error msg*/
                xml_rt = xP.evaluate("/ans/msg", domXml);
                String err_code = xP.evaluate("/ans/code", domXml);
                ErrorState.setError("Get share fail: " + xml_rt, Integer.parseInt(err_code));
            } else {
                ret_val = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorState.setError("Decipher xml error: " + e.getMessage(), 33);
        }


        return ret_val;
    }

    /**
     * post请求 并返回结果
     *
     * @param params 变量对表
     * @param url    不带参数的地址
     * @return null, "desc"
     */
    public static String postForm(List<NameValuePair> params, String url) {
        BasicHttpParams httpParams = new BasicHttpParams();
        // A new client is built for each call; its connection manager is shut down in the finally
        // block, after the body string has been built.
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        httpclient.getParams().setParameter("http.useragent", UserPrefs.getUserAgent());
        HttpPost post = new HttpPost(AppConfig.url(url));
        try {
            // UnsupportedEncodingException from the entity is an IOException, so it takes the same
            // failure path.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpclient.execute(post);

            HttpEntity entity = response.getEntity();

            // The HTTP status is not checked: any response with a body is returned as text,
            // whatever its status.
            @SuppressWarnings("unused")
            int rcvStatus = response.getStatusLine().getStatusCode();
            // A response without an entity falls through to error 23 and null.
            if (entity != null) {
                return EntityUtils.toString(entity, "UTF-8");
            }

        } catch (IOException e) {
            // The exception text is kept as status text before the generic Internet Error code is
            // set below.
            ErrorState.setStatusText(e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        ErrorState.setError("Internet Error", 23);
        return null;
    }

    /**
     * 用 HttpURLConnection 发送 post, 可以带上和取回 cookie
     *
     * @param params   变量表
     * @param cookie   存下来的cookie, 为空时保存服务器返回的cookie
     * @param url_base 不带参数的地址
     * @return null 或 返回内容
     */
    public static String postWithCookie(Map<String, String> params, String[] cookie, String url_base) {
        InputStream _input = null;
        OutputStream _out = null;
        HttpURLConnection post = null;
        // num counts attempts and gates the pause between them; times counts I/O failures and
        // drives both the timeout scale and the retry limit.
        int num = 0;
        int times = 0;
        boolean errors = true;
        String cmd = "";
        final double BASE_RATE = 0.5;

        // Loops only while the last attempt ended in an IOException; success returns from inside,
        // and other exceptions end the loop with null.
        while (errors) {
            errors = false;

            if (num != 0) {
                try {
                    // Waits 2.5 s before each retry; an interrupt abandons the request and returns
                    // null.
                    Thread.sleep(2500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    return null;
                }
            }

            num++;
            _input = null;
            _out = null;
            post = null;
            try {
                // 组织请求参数
                StringBuilder p = new StringBuilder();
                StringBuilder cmd_param = new StringBuilder();
                // Every entry goes into the body as key=value, with values URL-encoded and joined
                // by &; the cmd entry is also copied into the URL query. Example: cmd=login and
                // id=5 give body cmd=login&id=5 and URL base?cmd=login, with body order set by the
                // map's iteration.
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        p.append(entry.getKey());
                        p.append('=');
                        p.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        p.append('&');
                        if ("cmd".equals(entry.getKey())) {
                            cmd_param.append('?');
                            cmd_param.append(entry.getKey());
                            cmd_param.append('=');
                            cmd_param.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    }
                    // Drops the trailing &; with null or empty params the body stays empty.
                    p.deleteCharAt(p.length() - 1);
                }
                cmd = p.toString();
                // Content-Length below is taken from these same bytes, so it matches what is
                // written.
                byte[] data = cmd.getBytes();

                post = NetworkUtils.openConnection2(url_base + cmd_param.toString());

                // 超时随重试次数放宽, 倍数取整
                int timeoutScale = (int) (times * BASE_RATE + 1);
                // Scale is times*0.5+1 truncated: failure counts 0 and 1 give 1, 2 and 3 give 2,
                // so connect timeouts run 4000, 4000, 8000 and 8000 ms across the four attempts.
                post.setConnectTimeout(timeoutScale * CONNECT_TIMEOUT_MS);
                post.setReadTimeout(timeoutScale * READ_TIMEOUT_MS);
                post.setRequestMethod("POST");
                post.setDoOutput(true);
                post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                post.setRequestProperty("Content-Length", String.valueOf(data.length));
                post.setRequestProperty("User-agent", UserPrefs.getUserAgent());
                // cookie must be a non-null array with at least one slot; a stored value is sent,
                // and a null slot means this call captures one.
                if(cookie[0]!=null) {
                    post.setRequestProperty("Cookie", cookie[0]);
                }
                _out = post.getOutputStream();
                _out.write(data);

                // getHeaderFields sends the request and reads the response headers; all Set-Cookie
                // values are joined with "; " into cookie[0] for later calls.
                if(cookie[0]==null) {
                    Map<String, List<String>> fields = post.getHeaderFields();
                    for (String key : fields.keySet()) {
                        // HttpURLConnection lists the status line under a null key, which is
                        // skipped.
                        if (key != null) {
                            if (key.equalsIgnoreCase("Set-Cookie")) {
                                List<String> values = fields.get(key);
                                StringBuilder valueBuilder = new StringBuilder();
                                for (String value : values) {
                                    if (valueBuilder.length() > 0) {
                                        valueBuilder.append("; ");
                                    }
                                    valueBuilder.append(value);
                                    valueBuilder.toString();
                                }
                                cookie[0] = valueBuilder.toString();
                                break;
                            }
                        }
                    }
                }

                _input = post.getInputStream();

                InputStreamReader inputStreamReader = new InputStreamReader(_input);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String tempLine;
                String xml_rt = "";

                // Lines are joined without separators, so line breaks in the answer are lost.
                while ((tempLine = reader.readLine()) != null) {
                    xml_rt += tempLine;
                }
                reader.close();
                // Returning here still runs the finally block, which closes streams and
                // disconnects; errors is false, so no retry follows.
                return xml_rt;

            } catch (UnsupportedEncodingException e) {
                // Encoding, URL, protocol and URI errors leave errors false, so the loop ends and
                // null is returned without a retry.
                e.printStackTrace();
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
            } catch (ProtocolException e2) {
                e2.printStackTrace();
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            } catch (IOException e4) {
                // Only I/O failures, including timeouts, mark the attempt for retry.
                ErrorState.setStatusText(e4.getLocalizedMessage());
                e4.printStackTrace();
                errors = true;
            } finally {
                // Failures while closing are ignored, so cleanup does not change the attempt's
                // outcome.
                try {
                    if (_out != null) {
                        _out.close();
                    }
                    if (_input != null) {
                        _input.close();
                    }
                } catch (IOException e) {
                }
                if (post != null) {
                    post.disconnect();
                }

                // After a failed attempt times grows; the fourth failure returns null, otherwise
                // continue starts the next attempt.
                if (errors) {
                    times++;
                    if (times >= 4) {
                        return null;
                    }
                    continue;
                }
            }

        }

        // Reached when a non-I/O exception ended the loop.
        return null;
    }


}
