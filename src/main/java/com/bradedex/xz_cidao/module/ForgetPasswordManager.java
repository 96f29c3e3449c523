/*
 * Drives a three-step password recovery against a sync server: requestPasswordReset,
 * verifyCheckCode and changePassword each build a parameter map with a command name,
 * Base64-encoded fields and an MD5 sign, post it to the same base URL, and read the XML reply. All
 * three pass the one-slot cookies array to ServerApi.postWithCookie, so its slot carries over from
 * one request to the next. requestPasswordReset empties that slot first, so it is meant to start
 * the sequence. Each method returns true only when /ans/stat reads "succ"; on any failure it
 * returns false and records a message and code in ErrorState rather than throwing.
 */
package com.bradedex.xz_cidao.module;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.data.Downloader;
import app.data.ErrorState;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ServerApi;
import com.bradedex.xz_cidao.tool.UserPrefs;

public class ForgetPasswordManager {
	/**
	 * One-element array handed by reference to every post call, so its slot is state shared by the
	 * three requests on this instance; it starts as null and clearCookies resets it to null.
	 */
	String [] cookies;
	String lastError;
	
	public ForgetPasswordManager(){
		cookies = new String[1];
		cookies[0] = null;
		
		lastError = "";
	}
	
	// Server responses are parsed without DOCTYPE declarations or entity expansion
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory(){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Parsers that lack this feature throw ParserConfigurationException; it is swallowed so
		// parsing still goes ahead with only entity expansion turned off below.
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}catch(ParserConfigurationException ex){
			// feature not supported by this parser
		}
		dbf.setExpandEntityReferences(false);
		return dbf;
	}
	
	/**
	 * Parses the reply on its own and returns normally on success; otherwise it throws
	 * SyncException carrying the /ans/msg text and the /ans/code number.
	 */
	protected void checkResponse(String response)throws SyncException{
		try {
			InputSource source = new InputSource(new StringReader(response));
	        
	        DocumentBuilderFactory dbf = newSafeDocumentBuilderFactory();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(source);
	        XPathFactory factory = XPathFactory.newInstance();
	        XPath xPath = factory.newXPath();
	        
	        // XPath evaluate yields an empty string when the node is missing, so a reply without
	        // stat counts as a failure.
	        String stat = xPath.evaluate("/ans/stat", doc);
    		if (!stat.equals("succ")){
    			//验证错误，检查错误信息
    			String err_msg = xPath.evaluate("/ans/msg", doc);
    			String err_code_str = xPath.evaluate("/ans/code", doc);
    			// A missing or non-numeric code makes parseInt throw NumberFormatException, which
    			// is not caught here and reaches the caller's generic handler as error 22.
    			int err_code = Integer.parseInt(err_code_str);
    			
    			throw new SyncException(err_msg, err_code);
    			
    		}
		}catch(SAXException | ParserConfigurationException | XPathExpressionException | IOException ex){
			throw new SyncException("Fail to decipher xml", 22);
		}
	}
	public void clearCookies(){
		cookies[0] = null;
	}
	/**
	 * Returns true only on a "succ" reply; otherwise it returns false with ErrorState set to 23 if
	 * no response came back, to the server's code on a rejected request, or to 22 for parse or
	 * other exceptions.
	 */
	public boolean requestPasswordReset (String email){
		clearCookies();
		
		try {
			String mkey  = UserPrefs.getIdentifyMkey();
			String nbtype = UserPrefs.getDefaultNoteType();
			String version = UserPrefs.getVersionName();
			String sign = AppUtils.md5String(email + version + mkey + nbtype);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "cdapp_iforget_password");
			params.put("email", Downloader.encodeBase64(email));
			params.put("mkey", Downloader.encodeBase64(mkey));
			params.put("version", Downloader.encodeBase64(version));
			params.put("nbtype", Downloader.encodeBase64(nbtype));
			params.put("sign", sign);
			
			String url_base = "http://127.0.0.1/zzsync/zuizui/";
			String response = ServerApi.postWithCookie(params, cookies, url_base);
			// A null reply is treated as a transport failure: code 23 is set and logged, and
			// nothing is parsed.
			if (response == null){
				ErrorState.setError("Fail to retry_talk_to_sync_server", 23);
				AppUtils.logDebug(ErrorState.getErrorDetail());
				return false;
			}
			
			InputSource source = new InputSource(new StringReader(response));
	        
	        DocumentBuilderFactory dbf = newSafeDocumentBuilderFactory();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(source);
	        XPathFactory factory = XPathFactory.newInstance();
	        XPath xPath = factory.newXPath();
	        
	        String stat = xPath.evaluate("/ans/stat", doc);
	        if (!stat.equals("succ")){		
       			// Reached only when stat is not "succ", so checkResponse throws and the catch
       			// below copies its message and code into ErrorState.
       			checkResponse(response);
       			return false;
        	}else{
        		return true;
        	}
		}catch(SyncException ex){
			ErrorState.setError(ex.getMessage(), ex.getErrorCode());
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
			ErrorState.setError(String.format("Exception: %s", ex.getMessage()), 22);
		}
		return false;
	}
	
	/**
	 * Second step: same request shape as requestPasswordReset, but the check code takes mkey's
	 * place in both the parameters and the sign, and the cookie slot is reused rather than
	 * cleared.
	 */
	public boolean verifyCheckCode(String check_code, String email){
		try {
			String nbtype = UserPrefs.getDefaultNoteType();
			String version = UserPrefs.getVersionName();
			String sign = AppUtils.md5String(email + version + check_code + nbtype);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "cdverify_check_code");
			params.put("email", Downloader.encodeBase64(email));
			params.put("check_code", Downloader.encodeBase64(check_code));
			params.put("version", Downloader.encodeBase64(version));
			params.put("nbtype", Downloader.encodeBase64(nbtype));
			params.put("sign", sign);
			
			String url_base = "http://127.0.0.1/zzsync/zuizui/";
			String response = ServerApi.postWithCookie(params, cookies, url_base);
			if (response == null){
				ErrorState.setError("Fail to retry_talk_to_sync_server", 23);
				AppUtils.logDebug(ErrorState.getErrorDetail());
				return false;
			}
			
			InputSource source = new InputSource(new StringReader(response));
	        
	        DocumentBuilderFactory dbf = newSafeDocumentBuilderFactory();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(source);
	        XPathFactory factory = XPathFactory.newInstance();
	        XPath xPath = factory.newXPath();
	        
	        String stat = xPath.evaluate("/ans/stat", doc);
	        if (!stat.equals("succ")){		
       			checkResponse(response);
       			return false;
        	}else{
        		return true;
        	}
		}catch(SyncException ex){
			ErrorState.setError(ex.getMessage(), ex.getErrorCode());
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
			ErrorState.setError(String.format("Exception: %s", ex.getMessage()), 22);
		}
		return false;
	}
	/**
	 * Final step: sends the new password Base64-encoded, signs email, version, new password and
	 * note type in that order, and reuses the cookie slot left by the earlier steps.
	 */
	public boolean changePassword(String new_password, String email){
		try {
			String nbtype = UserPrefs.getDefaultNoteType();
			String version = UserPrefs.getVersionName();
			String sign = AppUtils.md5String(email + version + new_password + nbtype);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "cdchange_password");
			params.put("email", Downloader.encodeBase64(email));
			params.put("password", Downloader.encodeBase64(new_password));
			params.put("version", Downloader.encodeBase64(version));
			params.put("nbtype", Downloader.encodeBase64(nbtype));
			params.put("sign", sign);
			
			String url_base = "http://127.0.0.1/zzsync/zuizui/";
			String response = ServerApi.postWithCookie(params, cookies, url_base);
			if (response == null){
				ErrorState.setError("Fail to retry_talk_to_sync_server", 23);
				AppUtils.logDebug(ErrorState.getErrorDetail());
				return false;
			}
			
			InputSource source = new InputSource(new StringReader(response));
	        
	        DocumentBuilderFactory dbf = newSafeDocumentBuilderFactory();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(source);
	        XPathFactory factory = XPathFactory.newInstance();
	        XPath xPath = factory.newXPath();
	        
	        String stat = xPath.evaluate("/ans/stat", doc);
	        if (!stat.equals("succ")){		
       			checkResponse(response);
       			return false;
        	}else{
        		return true;
        	}
		}catch(SyncException ex){
			ErrorState.setError(ex.getMessage(), ex.getErrorCode());
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
			ErrorState.setError(String.format("Exception: %s", ex.getMessage()), 22);
		}
		return false;
	}
	
	/**
	 * Non-static inner class, so it can only be created with an enclosing ForgetPasswordManager
	 * instance; the public methods copy its numeric code into ErrorState.
	 */
	protected class SyncException extends Exception{
		protected int error_code;
		public SyncException(String description, int error_code){
			super(description);
			this.error_code = error_code;
		}
		public int getErrorCode(){
			return error_code;
		}
	}
}
