/*
 * Drives a two-way sync of notebook files between the external storage directory and cloud storage
 * reached through signed URLs. Login posts the credentials and stores the two tags and the
 * per-name GET and PUT signed-URL maps. StartSync then picks initial or regular preparation by
 * comparing the tags. It either runs the transfers at once when auto sync is on, or returns 2 so a
 * caller can review the decision list, change opcodes and call ContinueSync. ProcessSyncMark walks
 * the SyncInfo entries and uploads, downloads, deletes or merges each file by its opcode.
 * FinishSync uploads the sync data as the watch file and logs out, clearing the shared tags and
 * URL maps.
 */
package com.bradedex.voltmemomobile.PackCore;

import android.net.Uri;

import app.data.ErrorState;
import app.data.FileHelper;
import app.data.Downloader;
import app.data.SyncClient;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SyncManager 

{
    /**
     * Per-file sync table shared by every phase. Prepare methods fill it, the decision methods and
     * ProcessSyncMark rewrite its opcodes, and FinishSync saves it. Create it through getSyncInfo,
     * because most members read this field directly.
     */
    protected SyncInfo sync_info;
    /**
     * Null until setProgressReport is called. Login, ProcessSyncMark, FinishSync and
     * reportProgress call it without a null check, so it must be set before any sync starts.
     */
    protected ProgressReportDelegate progressReport = null;
	/**
	 * Cloud name of the sync-data file. RegularSyncPrepare downloads it through the GET map, and
	 * FinishSync uploads it through the PUT map.
	 */
	protected String watch_filename = "watch.compress";
    /**
     * Per-file opcodes stored in SyncInfo. Values 1 to 6 are actions that ProcessSyncMark carries
     * out.
     */
    public final static int SYNC_NULL = 0;
    public final static int SYNC_PUT_TO_SERVER  = 1;            
    public final static int SYNC_GET_TO_LOCAL   = 2;            
    public final static int SYNC_DELETE_IN_LOCAL = 3;             
    public final static int SYNC_DELETE_IN_SERVER = 4;            
    public final static int SYNC_SERVER_REDIR = 5;              
    /**
     * Merge: ComplexSync downloads the remote copy, merges it with the local file and uploads the
     * result.
     */
    public final static int SYNC_MERGE              = 6;
    /**
     * Keep: PrepareDecisionData leaves it out of the decision list, ProcessSyncMark performs no
     * transfer for it, and KeepManyFiles lists it for the server.
     */
    public final static int SYNC_KEEP               = 7;
    /**
     * Opcodes 8 to 11 wait for a user choice. CanAutoSync returns false while any is present,
     * ToggleOpcode swaps them in pairs, and ConvertWaitCode turns them into actions.
     */
    public final static int SYNC_WAIT_LOCAL_DELETE  = 8;
    public final static int SYNC_WAIT_LOCAL_UPLOAD  = 9;
    public final static int SYNC_WAIT_SERVER_DELETE = 10;
    public final static int SYNC_WAIT_SERVER_DOWNLOAD = 11;
    /**
     * Final marks written after an entry is processed, before SaveSyncData runs.
     */
    public final static int SYNC_SAVE_TO_FILE    = 12; 
    public final static int SYNC_NO_SAVE_TO_FILE = 13; 
    /**
     * Filled by Login only when the old and current tags differ, so a first sync has no GET URLs.
     * Read by GetGETSignedUrlU1.
     */
    private Map<String, String> get_files_signed_url_map = new HashMap<String, String>(); // cloud_name -> signed_url，登陆后获取
    /**
     * Filled by Login on every successful login and read by GetPUTSignedUrlU1 for uploads and for
     * the watch file.
     */
    private Map<String, String> put_files_signed_url_map = new HashMap<String, String>();
    protected String user_home_lang_dir = null;
    /**
     * Tag of the last synced server state. GetNBKDir builds download paths from it, and
     * IsFirstSync compares it with current_tag.
     */
    protected String old_tag = null;
    /**
     * Tag of the new server state. A non-null value is what IsLogin tests, and PutNBKDir builds
     * upload paths from it.
     */
    protected String current_tag = null;
    protected String default_hash_file_url = null;
    protected String public_redir_base = null;
    protected String keep_many_files = null;
    protected String notebook_dir = null;

    /**
     * One-element array handed to every SyncClient post, so all posts share the same slot.
     */
    protected String [] cookie = new String [] {null};
	/**
	 * Decides whether StartSync runs the transfers immediately or stops after preparation and
	 * returns 2.
	 */
	protected boolean auto_sync = false;
    protected int max_retry_limit = 3;
    /**
     * Filtered view of sync_info entries shown to the user. It is rebuilt by PrepareDecisionData.
     */
    protected ArrayList<Decision> decision_list;
    /**
     * Last failure message and code, set by the public entry points. TranslateErrorCode reads
     * error_code. ErrorMsg and ErrorCode read ErrorState instead.
     */
    protected String error_msg = null;
    protected int error_code = 0;  
    
	public SyncManager()
	{	
		super();
        decision_list = new ArrayList<Decision>();	
        // sync_info must exist before SetNotebookDir runs on the next line, since that method
        // forwards the path to it.
        getSyncInfo();	
        SetNotebookDir(FileHelper.getExternalDir());
	}
    
    /**
     * One row of the decision list: an opcode, the file name and the index of the matching
     * sync_info entry.
     */
    protected class Decision
    {
        public int opcode;  
        public String nbkname;  
        /**
         * Index back into sync_info, so a change made through the decision list reaches the real
         * table.
         */
        public int idx; 

        public Decision(int opcode_in, String nbkname_in, int idx_in)
        {
            opcode  = opcode_in;
            nbkname = nbkname_in;
            idx     = idx_in;
        }    
    }

	/**
	 * Checked error carrying a numeric code. In this class, 23 means a network failure that can be
	 * retried, 84 means the user cancelled, and 22 to 33 are local failures.
	 */
	public class SyncException extends Exception{
		/**
		 * Separate from the outer class's error_code field. The catch blocks copy it there.
		 */
		protected int error_code;

		public SyncException(String msg_in, int error_code_in)
		{ 
			super(msg_in);
			error_code = error_code_in;
		}
		
		public int getErrorCode()
		{
			return error_code;
		}
	}
    
    //****用于交互更新*
    public void setProgressReport(ProgressReportDelegate progressReport)	{ 
    	this.progressReport = progressReport;
	}

    /**
     * Forwards to the delegate. This throws if setProgressReport was never called.
     */
    public void reportProgress(int perecnt, String msg){
        progressReport.reportProgress(perecnt, msg);
    }
    
	public interface ProgressReportDelegate {
        public void reportProgress(int perecnt, String msg);
    }
    
    /**
     * Per File.length, this returns 0 when the file does not exist.
     */
    private long fileSize(String filename)
	{
        File file = new File(filename);
        return file.length();
    }   
    
	// 解压压缩后的文件，确认其大小与原文件一致
	private void simpleAssureCompressFile(String nbk_filename, String cps_filename) throws SyncException
	{
		// Decompresses into a temporary file and compares only byte sizes, not content.
		// Decompression failure throws 502 before any size check.
		String unzip_file = FileHelper.newTempPath();
		if (!ToolKit.decompress_file(cps_filename, unzip_file))
		{
			throw new SyncException("simpleAssureCompressFile decompress_file fail: ", 502);
		}
        long nbk_size = fileSize(nbk_filename);
        long unzip_size = fileSize(unzip_file);
		// The unpacked copy is deleted before the comparison, because only its length is needed.
		FileHelper.deleteFile(unzip_file);
        if(nbk_size != unzip_size) 
            throw new SyncException("size is not valid", 502);
    }

	/**
	 * Downloads a signed URL to localpath with up to four attempts. Only error code 23 from
	 * ErrorState leads to a retry. Any other code throws at once, and 404 reports the file name
	 * taken from the decoded URL.
	 */
	protected void SignedurlGetFile(String sign_url, String localpath) throws SyncException{     
        boolean retry = false;
        int retry_times_left = 4;
    
        do{
            // The pause happens only before a retry. An interrupt restores the thread's interrupt
            // flag and ends the download with code 23.
            if (retry) {
                try{
                    Thread.sleep(2500);
                }catch (InterruptedException e){
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new SyncException("Fail to get file", 23);
                }
            }
            // A true result from SyncClient.isValid counts as a finished download. On false, the
            // reason is read from ErrorState.
            if (SyncClient.isValid(sign_url, localpath))
                break;
            if (ErrorState.getErrorCode() != 23){
                if (ErrorState.getErrorCode() == 404) {
                    // The URL is decoded first so the last path segment gives a readable file name
                    // for the message.
                    Uri uri = Uri.parse(Uri.decode(sign_url));
                    String file_name = uri.getLastPathSegment();
                    throw new SyncException(String.format("file not not found:%s", file_name), ErrorState.getErrorCode());
                }
                else{
                    throw new SyncException("Fail to get file", ErrorState.getErrorCode());
                }
            }

            // Trace: failures leave the counter at 3, 2, 1, then 0, and the throw happens on the
            // fourth failure. That means four attempts with three pauses of 2.5 s.
            retry_times_left--;
            
            if (retry_times_left <= 0)
                throw new SyncException("Fail to get file, retry fail", 23);
            retry = true;
        } while (true);	               
    }
    
	/**
	 * Upload counterpart of SignedurlGetFile with the same four-attempt budget and 2.5 s pause.
	 * Here SyncClient.isAllowed carries out the transfer.
	 */
	protected void SignedurlPutFile(String sign_url, String localpath) throws SyncException{     
        boolean retry = false;
        int retry_times_left = 4;
    
        do{
            if (retry) {
                try{
                    Thread.sleep(2500);
                }catch (InterruptedException e){
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new SyncException("Fail to put file", 23);
                }
            }
            if (SyncClient.isAllowed(sign_url, localpath))
                break;
            // A non-23 error throws at once, with the server or client code kept in the exception.
            if(ErrorState.getErrorCode() != 23){
                throw new SyncException("Fail to put file", ErrorState.getErrorCode());
            }
            
            retry_times_left--;
            
            if (retry_times_left <= 0)
                throw new SyncException("Fail to put file", 23);
            retry = true;
        } while (true);	
    }
    
	/**
	 * Downloads a compressed file, unpacks it into localpath and, when valid_nbk is set, checks
	 * that the result reads fully. A decompress or read failure restarts the whole download, up to
	 * four attempts. Network failures from SignedurlGetFile are not retried here, because their
	 * exception leaves the loop directly.
	 */
	protected void SignedurlGetFileDecompresss(String sign_url, String localpath, boolean valid_nbk) throws SyncException{  
        int RETRY_TIMES = 3;
        int retry_times_left = RETRY_TIMES;
        // Holds the last local failure, thrown once the attempts run out. It is always replaced
        // before being thrown, since the throw is reached only after a failure.
        SyncException error_fail = new SyncException("", 0);

        do{
            SyncException error_now = new SyncException("", 0);
            // Each attempt downloads into a new temporary file, which is deleted right after
            // unpacking whether or not unpacking worked.
            String cps_file = FileHelper.newTempPath();
            SignedurlGetFile(sign_url, cps_file);

            boolean decompres_success = ToolKit.decompress_file(cps_file, localpath);
            FileHelper.deleteFile(cps_file);

            if (!decompres_success) 
            {
                error_now = new SyncException(
                    String.format("Error %d, SignedurlGetFileDecompresss decompress_file fail", 31),
                    31);

                error_fail = error_now;
                
                try 
                { 
                    // The pause grows with each failed decompress: (3 + 1 - left) × 100 gives 100,
                    // 200, 300 and 400 ms. An interrupt here is only printed, and the loop goes
                    // on.
                    Thread.sleep((RETRY_TIMES + 1 - retry_times_left) * 100); 
                } 
                catch(InterruptedException e) 
                { 
                    e.printStackTrace(); 
                }
            }
            
            // A file that fails the full read is retried with no pause. Only decompress failures
            // sleep.
            if (valid_nbk && decompres_success) 
            {
                decompres_success = ToolKit.TryReadAll(localpath);

                if (!decompres_success) 
                {
                    error_now = new SyncException(
                        String.format("SignedurlGetFileDecompresss nbk broken"),
                        22);
                    error_fail = error_now;
                }
            }

            if (decompres_success)
                break;

            retry_times_left--;
            
            // Trace: after failures the counter goes 2, 1, 0, -1, and the throw happens at -1,
            // which is the fourth failed attempt.
            if (0 >= retry_times_left + 1 ) 
            {
                throw error_fail;
            }
        } while (true);	 
    }
    
	/**
	 * Compresses into a temporary file, checks that it unpacks to the original size, then uploads
	 * it. The finally block deletes the compressed file even when the check or the upload throws.
	 * A compress failure throws 32 before the try block.
	 */
	protected void SignedurlPutFileCompress(String sign_url, String localpath) throws SyncException{     
        //首先压缩
        String cps_file = FileHelper.newTempPath();
        if (!ToolKit.compress_file(localpath, cps_file))
        {
            throw new SyncException("Fail to compress_file", 32);
        }
        try {
            simpleAssureCompressFile(localpath, cps_file); 
            SignedurlPutFile(sign_url, cps_file);
        } finally {
            FileHelper.deleteFile(cps_file);
        }
    }

	/**
	 * Thin wrappers over ToolKit for a file's stored modification time. Merge and download code
	 * use them to carry server times onto local files.
	 */
	protected void SetModifiedTimeAndOther(String cps_file, int m_time) throws SyncException
	{
		ToolKit.setModifiedTimeEx(cps_file, m_time);
    }
	
	protected int GetModifiedTime(String cps_file)
	{
		return ToolKit.getModifiedTimeEx(cps_file);
    }
    
    /**
     * Index-based accessors into sync_info. Index 0 to Size()-1 is assumed, with no bounds check
     * here.
     */
    protected int Size(){
        return sync_info.Size();
    }
    
    protected int Opcode(int idx){
        return sync_info.Opcode(idx);
    }
    
    protected String Nbkname(int idx){
        return sync_info.Filename(idx);
    }
    
    protected void SetOpcode(int idx, int new_opcode){
        sync_info.SetOpcode(idx, new_opcode);
    }

    /**
     * Makes a single post with no loop. A null reply becomes 84 if the download layer reports a
     * cancel, otherwise 23.
     */
    protected String RetryTalkToServer(Map<String, String> query_map, String api_url) throws SyncException{
        String response_str = SyncClient.postFormToUrl(query_map, cookie, api_url);
        
        if (response_str == null){
            if (Downloader.isCancelled()){
                throw new SyncException("Fail to talk to server", 84);
            }
            else{
                throw new SyncException("Fail to talk to server", 23);
            }
        }

        return response_str;
    }

    /**
     * Same single-attempt rule as RetryTalkToServer, but it posts to SyncClient's sync server
     * rather than a given URL.
     */
    protected String RetryTalkToSyncServer(Map<String, String> query_map) throws SyncException{
        String response_str = SyncClient.postFormToServer(query_map, cookie);
        
        if (response_str == null){
            if (Downloader.isCancelled()){
                throw new SyncException("Fail to talk to server", 84);
            }
            else{
                throw new SyncException("Fail to talk to server", 23);
            }
        }

        return response_str;
    }

    /**
     * Clears the list first, so calling this again does not add duplicate rows. Every sync_info
     * entry except SYNC_KEEP gets a row.
     */
    public void PrepareDecisionData()
    {
        ClearDecisionData();
        for (int idx = 0; idx < Size(); idx++)
        {
            int opcode = Opcode(idx);
            if (SYNC_KEEP != opcode)
            {
                // Row positions in decision_list differ from sync_info indices once any entry is
                // skipped. That is why the original index is stored.
                decision_list.add(new Decision(opcode, Nbkname(idx), idx));
            }
        }
    }

    public String DecisionNbkname(int idx)
    {
        return decision_list.get(idx).nbkname;
    }

    public int DecisionOpcode(int idx)
    {
        return decision_list.get(idx).opcode;
    }

    /**
     * Writes the new opcode to both the decision row and the sync_info entry it points to, keeping
     * the two in step.
     */
    public void DecisionSetOpcode(int idx, int new_opcode)
    {
        decision_list.get(idx).opcode = new_opcode;
        SetOpcode(decision_list.get(idx).idx, new_opcode);
    }
    
    public int DecisionSize()
    {
        return decision_list.size();
    }
    
    public String SyncBookname(){
        return "";
    }

    /**
     * The first pass only logs each opcode's name. The result comes from the second pass: any
     * entry still in a wait state needs a user choice. An empty table returns true.
     */
    public boolean CanAutoSync()
    {
        for (int idx = 0; idx < sync_info.Size(); idx++)
        {
            switch (sync_info.Opcode(idx))
            {
                case SYNC_NULL:
                	AppUtils.logDebug("SYNC_NULL");
                    break;
                case SYNC_PUT_TO_SERVER:
                	AppUtils.logDebug("SYNC_PUT_TO_SERVER");
                    break;
                case SYNC_GET_TO_LOCAL:
                	AppUtils.logDebug("SYNC_GET_TO_LOCAL");
                    break;
                case SYNC_DELETE_IN_LOCAL:
                	AppUtils.logDebug("SYNC_DELETE_IN_LOCAL");
                    break;
                case SYNC_DELETE_IN_SERVER:
                	AppUtils.logDebug("SYNC_DELETE_IN_SERVER");
                    break;
                case SYNC_SERVER_REDIR:
                	AppUtils.logDebug("SYNC_SERVER_REDIR");
                    break;
                case SYNC_MERGE:
                	AppUtils.logDebug("SYNC_MERGE");
                    break;
                case SYNC_KEEP:
                	AppUtils.logDebug("SYNC_KEEP");
                    break;
                case SYNC_WAIT_LOCAL_DELETE:
                	AppUtils.logDebug("SYNC_WAIT_LOCAL_DELETE");
                    break;
                case SYNC_WAIT_LOCAL_UPLOAD:
                	AppUtils.logDebug("SYNC_WAIT_LOCAL_UPLOAD");
                    break;
                case SYNC_WAIT_SERVER_DELETE:
                	AppUtils.logDebug("SYNC_WAIT_SERVER_DELETE");
                    break;
                case SYNC_WAIT_SERVER_DOWNLOAD:
                	AppUtils.logDebug("SYNC_WAIT_SERVER_DOWNLOAD");
                    break;
                case SYNC_SAVE_TO_FILE:
                	AppUtils.logDebug("SYNC_SAVE_TO_FILE");
                    break;
                case SYNC_NO_SAVE_TO_FILE:
                	AppUtils.logDebug("SYNC_NO_SAVE_TO_FILE");
                    break;
                default:
                    break;
            }
        }
        
        for (int idx = 0; idx < sync_info.Size(); idx++) 
        {
            switch (sync_info.Opcode(idx))
            {
                case SYNC_WAIT_LOCAL_DELETE:
                case SYNC_WAIT_LOCAL_UPLOAD:
                case SYNC_WAIT_SERVER_DELETE:
                case SYNC_WAIT_SERVER_DOWNLOAD:
                {
                    return false;
                }
                default:
                {
                    break;
                }
            }
        }
        
        return true;
    }

    /**
     * Turns each user-facing wait state into its action: local delete becomes DELETE_IN_LOCAL,
     * local upload becomes PUT_TO_SERVER, server delete becomes DELETE_IN_SERVER, and server
     * download becomes GET_TO_LOCAL. Other opcodes are left unchanged.
     */
    public void ConvertWaitCode()
    {
        for (int idx = 0; idx < sync_info.Size(); idx++)
        {
            switch (sync_info.Opcode(idx))
            {
                case SYNC_WAIT_LOCAL_DELETE:
                    sync_info.SetOpcode(idx, SYNC_DELETE_IN_LOCAL);
                    break;
                case SYNC_WAIT_LOCAL_UPLOAD:
                    sync_info.SetOpcode(idx, SYNC_PUT_TO_SERVER);
                    break;
                case SYNC_WAIT_SERVER_DELETE:
                    sync_info.SetOpcode(idx, SYNC_DELETE_IN_SERVER);
                    break;
                case SYNC_WAIT_SERVER_DOWNLOAD:
                    sync_info.SetOpcode(idx, SYNC_GET_TO_LOCAL);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Swaps a wait opcode with its partner, for example 8 to 9 and 10 to 11 and back. Any other
     * value comes back unchanged.
     */
    public int ToggleOpcode(int old_opcode)
    {
        int new_opcode = old_opcode; 
        switch (old_opcode)
        {
            case SYNC_WAIT_LOCAL_DELETE:
                new_opcode = SYNC_WAIT_LOCAL_UPLOAD;
                break;
            case SYNC_WAIT_LOCAL_UPLOAD:
                new_opcode = SYNC_WAIT_LOCAL_DELETE;
                break;
            case SYNC_WAIT_SERVER_DELETE:
                new_opcode = SYNC_WAIT_SERVER_DOWNLOAD;
                break;
            case SYNC_WAIT_SERVER_DOWNLOAD:
                new_opcode = SYNC_WAIT_SERVER_DELETE;
                break;
            default:
                break;
        }
        if(old_opcode != new_opcode) 
        return new_opcode;
        else 
        return old_opcode;
    }
    
    /**
     * The index is a decision_list position, not a sync_info index. The result is true only for
     * the four wait opcodes, which offer the user a choice.
     */
    public boolean hasOptions(int indexNoteBook){
		switch (DecisionOpcode(indexNoteBook))
		{
            case SYNC_WAIT_LOCAL_DELETE:
            case SYNC_WAIT_LOCAL_UPLOAD:
            case SYNC_WAIT_SERVER_DELETE:
            case SYNC_WAIT_SERVER_DOWNLOAD:
				return true;
			default:
				break;
		}
		return false;
	}
    
    /**
     * Scans the decision list, not sync_info, and returns true on the first pending local or
     * server delete.
     */
    public boolean hasDeleteActions()
    {
    	
    	for (int i = 0; i < DecisionSize(); i++)
		{
			switch (DecisionOpcode(i))
            {
            	case SYNC_WAIT_LOCAL_DELETE:
            	case SYNC_WAIT_SERVER_DELETE:
				  return true;
				default:
					break;
            }
		}
        return false;
    }

	/**
	 * Used when the old and current tags match. It loads the default hash table, then adds the MD5
	 * and SHA-1 of every known .cbk notebook found locally. No sync data is downloaded, because
	 * Login filled no GET URLs in this case.
	 */
	protected void InitialSyncPrepare() throws SyncException
	{
		String hashpath = GetDefaultHashFileU1();
		boolean is_success = sync_info.LoadDefaultHash(hashpath);
		// The temporary hash copy is deleted before the success check, so it is removed on failure
		// too.
		FileHelper.deleteFile(hashpath);

		if (!is_success)
		{
			throw new SyncException("Fail to LoadDefaultHash", 25);
		}

		// The file scan uses FileHelper's external directory directly, not notebook_dir.
		File dir= new File(FileHelper.getExternalDir());
		FilenameFilter filter = new FilenameFilter()
		{
		@Override
		public boolean accept(File dir, String name)
		{
			// The suffix test is case-insensitive, so "A.CBK" and "a.cbk" both match.
			return name.toLowerCase().endsWith(".cbk");
		}
		};
		File[] files = dir.listFiles(filter);

		for(int i=0; files != null && i<files.length; i++)
		{
			String cur_full_path = files[i].getPath();
			String bare_name = FileHelper.getBaseName(cur_full_path);
			// Files whose base name is not a known book are skipped and never enter the sync
			// table.
			if (!AppUtils.isKnownBook(bare_name))
			{
				continue; 
			}
            String md5_sum = SyncClient.getMd5(cur_full_path);
            String sha1_sum = SyncClient.getSha1(cur_full_path);
			is_success = sync_info.AddHashInfo(md5_sum, sha1_sum, FileHelper.getFileNameFromPath(cur_full_path));
			if (!is_success)
			{
				throw new SyncException("Fail to AddHashInfo", 26);
			}
		}
	}

	
	/**
	 * Used when the tags differ. It downloads and loads the sync data stored under watch_filename,
	 * feeds the hashes of every known local .cbk file to PrepareHashExam, and lets
	 * ProcessFileCompare assign opcodes. It needs the GET map filled by Login.
	 */
	protected void RegularSyncPrepare() throws SyncException{
        String cps_file_path = FileHelper.newTempPath();
        String signed_url = GetGETSignedUrlU1(watch_filename);//取主入口，取回的是同步数据
        // valid_nbk is false because the sync-data file is not a notebook, so no full-read check
        // applies.
        SignedurlGetFileDecompresss(signed_url, cps_file_path, false);
        boolean is_success = sync_info.LoadSyncData(cps_file_path);
        if (!is_success)
        {
            throw new SyncException("Fail to LoadSyncData", 27);
        }

        FileHelper.deleteFile(cps_file_path);

        File dir= new File(FileHelper.getExternalDir());
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.toLowerCase().endsWith(".cbk");
            }
        };
        File[] files = dir.listFiles(filter);
        
        for(int i=0; files != null && i<files.length; i++)
        {
            String cur_full_path = files[i].getPath();
            String bare_name = FileHelper.getBaseName(cur_full_path);
            if (!AppUtils.isKnownBook(bare_name))
            {
                continue; 
            }
            String md5_sum = SyncClient.getMd5(cur_full_path);
            String sha1_sum = SyncClient.getSha1(cur_full_path);

            sync_info.PrepareHashExam(md5_sum, sha1_sum, FileHelper.getFileNameFromPath(cur_full_path));
        }
        // Runs once, after all local files are queued, so the comparison sees the whole local set.
        is_success = sync_info.ProcessFileCompare();
        if (!is_success)
        {
            throw new SyncException("Fail to ProcessFileCompare", 28);
        }
    }
		
	/**
	 * Clears all earlier state, posts the login form and stores the server reply in the shared
	 * fields. It returns false with ErrorState set on any failure. A rejected login carries the
	 * server's own code. A non-numeric code or a missing JSON key falls into the generic catch as
	 * code 22.
	 */
	protected boolean Login(String user_name, String user_passwd, String default_note_type, String mkey_base64, String i_language)
	{  
        // Clearing here also drops URLs added earlier through insertGetUrlMap or insertPutUrlMap.
        ClearSyncInfo();
		try{
        progressReport.reportProgress(9, "同步通信");
		 // Local clock in whole seconds since the epoch, sent so the server can compare clocks.
		 // The TranslateErrorCode text for code 16 concerns local time.
		 int local_time = (int) (System.currentTimeMillis()/1000);
        Map<String, String> query_map = new HashMap<String, String>();     
        query_map.put("cmd","sync_login_u1");
        query_map.put("user_email", user_name);
        // The password and key are Base64-encoded by Downloader before posting.
        query_map.put("user_passwd", Downloader.encodeBase64(user_passwd));
		query_map.put("mkey", Downloader.encodeBase64(mkey_base64));
        query_map.put("default_note_type", default_note_type);
        query_map.put("local_time",String.valueOf(local_time));
        query_map.put("nbk_version", "7.63-376");
        query_map.put("il", i_language);
        	 
        String response_str = SyncClient.postFormToServer(query_map, cookie);
        
        // A null reply returns before the catch blocks, so the second ClearSyncInfo call is
        // skipped on this path.
        if (response_str == null){
            if (Downloader.isCancelled()){
                error_msg = "User Abort";
                error_code = 84;
            }
            else{
                error_msg = "Fail to retry_talk_to_sync_server";
                error_code = 23;
            }
            ErrorState.setError(error_msg, error_code);
            ErrorState.getErrorDetail();
            return false;
        }
        
        JSONObject jobj = new JSONObject(response_str);
        if (!jobj.getString("stat").equals("succ")){
            String msg = jobj.getString("msg");
            String err_code = jobj.getString("code");
            throw new SyncException(msg, Integer.parseInt(err_code));
        }

        String home_lang_dir = jobj.getString("sync_home_lang_nbk_dir");
        String new_tag = jobj.getString("current_tag");
        String old_tag_in_jobj = jobj.getString("old_tag");
        String default_hash_file_url_in = jobj.getString("default_hash_file_url");
        String public_redir_base_in = jobj.getString("public_redir_base");

        // The fields are assigned only after all five getString calls succeed, so a missing key
        // leaves them as ClearSyncInfo set them.
        user_home_lang_dir = home_lang_dir;
        current_tag = new_tag;
        old_tag = old_tag_in_jobj;
        default_hash_file_url = default_hash_file_url_in;
        public_redir_base = public_redir_base_in;

        // GET URLs are read only when the tags differ, which is exactly when IsFirstSync is false
        // and RegularSyncPrepare will need them.
        if (!old_tag_in_jobj.equals(new_tag)){
            JSONObject tmp_jobj = jobj.getJSONObject("get_files_signed_url_map");
            Iterator it = tmp_jobj.keys();
            while (it.hasNext()){
                String cur_cloud_name = (String) it.next();
                String cur_sign_url = tmp_jobj.getString(cur_cloud_name);
                get_files_signed_url_map.put(cur_cloud_name, cur_sign_url);
            }
        }
        JSONObject tmp_jobj = jobj.getJSONObject("put_files_signed_url_map");
        Iterator it = tmp_jobj.keys();
        while (it.hasNext()){
            String cur_cloud_name = (String) it.next();
            String cur_sign_url = tmp_jobj.getString(cur_cloud_name);
            put_files_signed_url_map.put(cur_cloud_name, cur_sign_url);
        }

        String debug_msg = String.format("Current %s, Old %s", new_tag, old_tag_in_jobj);

        return true;
        }catch (SyncException e){
            error_msg = e.getMessage(); 
            error_code = e.getErrorCode();
            ErrorState.setError(error_msg, error_code);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error_msg = String.format("Exception: %s", e.getMessage());
            error_code = 22;
            ErrorState.setError(error_msg, error_code);
        }
        
        // Reached only from the catch blocks. It undoes any fields already stored, so IsLogin
        // returns false after a failed login.
        ClearSyncInfo();

        return false;
	}

	/**
	 * Second half of a non-auto sync. The caller resolves choices through the decision list, and
	 * this runs the execute phase and FinishSync. It returns 1 on success or 0 with ErrorState
	 * set. It always uses RegularSyncExecute, which calls the same ProcessSyncMark as the initial
	 * path.
	 */
	public int ContinueSync(){
        try {
        	RegularSyncExecute();
            FinishSync();
        } catch (SyncException e){
            e.printStackTrace();
            error_msg = e.getMessage();
            error_code = e.getErrorCode();
  			ErrorState.setError(error_msg, error_code);
            ClearSyncInfo();
            return 0;
        } catch (Exception e){
        	e.printStackTrace();
            error_msg = String.format("Exception: %s", e.getMessage());
            error_code = 22;
        	ErrorState.setError(error_msg, 22);
            ClearSyncInfo();
            return 0;
        }

        return 1;
    }
	
	/**
	 * Returns 0 on failure, 1 when the sync finished, and 2 when preparation is done but auto sync
	 * is off, leaving the table for user decisions. Login must have succeeded first, since the
	 * tags and URL maps come from it.
	 */
	public int StartSync(){
        try {
			// Equal old and current tags select the initial path, which builds the table from the
			// default hash file instead of downloaded sync data.
			if (IsFirstSync()){
				InitialSyncPrepare();
				if (auto_sync){
					InitialSyncExecute();
					FinishSync();
				}
				else{
					return 2;
				}
                
			}else{
				RegularSyncPrepare(); 
				if (auto_sync){
					RegularSyncExecute();
					FinishSync();				
				}
				else{
					return 2;
				}
			}
        } catch (SyncException e){
            e.printStackTrace();
            error_msg = e.getMessage();
            error_code = e.getErrorCode();
  			ErrorState.setError(error_msg, error_code);
            ClearSyncInfo();
            return 0;
        } catch (Exception e){
        	e.printStackTrace();
            error_msg = String.format("Exception: %s", e.getMessage());
            error_code = 22;
        	ErrorState.setError(error_msg, 22);
            ClearSyncInfo();
            return 0;
        }

        return 1;
    }

	/**
	 * Parses an XML reply and throws with the server's msg and code when /ans/stat is not "succ".
	 * Parser and XPath failures become code 22. A missing or non-numeric code makes
	 * Integer.parseInt throw an unchecked NumberFormatException, which is not caught here.
	 */
	protected void InterpretFailAns(String xml_str) throws SyncException
	{
		try{
		  InputSource inputSource=new InputSource(new StringReader(xml_str));
		  DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		  // 拒绝DTD，避免解析外部实体
		  try {
			  factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		  } catch (ParserConfigurationException unsupported) {
			  // Fallback when the parser lacks the DTD feature: entity references are then left
			  // unexpanded.
			  factory.setExpandEntityReferences(false);
		  }
		  DocumentBuilder documentBuilder=factory.newDocumentBuilder();
		  Document document=documentBuilder.parse(inputSource);

		  XPathFactory xpath_fact = XPathFactory.newInstance();	  
		  XPath path = xpath_fact.newXPath(); 
		  // XPath evaluate returns an empty string for a missing node, so a reply without stat
		  // counts as a failure.
		  String stat = path.evaluate("/ans/stat", document);
		  if (!stat.equals("succ"))
		  {
			String msg = path.evaluate("/ans/msg", document);
			String err_code = path.evaluate("/ans/code", document);
			throw new SyncException(msg, Integer.parseInt(err_code));
		  }
		}	
		catch (SAXException error) {
			  throw new SyncException("Fail to decipher xml", 22);
		  }
		catch (ParserConfigurationException error) {
			  throw new SyncException("Fail to decipher xml", 22);
		}
		catch (XPathExpressionException error) {
			  throw new SyncException("Fail to decipher xml", 22);
		}
		catch(IOException error){
			  throw new SyncException("Fail to decipher xml", 22);
		}
		    
   }

	/**
	 * Throws with the server's msg and code when stat is not "succ". Malformed JSON or a missing
	 * key only prints a stack trace, and the method returns normally.
	 */
	protected void InterpretJsonAns(String str) throws SyncException{
		try {
        	JSONObject jobj = new JSONObject(str);
        	if (!jobj.getString("stat").equals("succ")){
            	String msg = jobj.getString("msg");
            	String err_code = jobj.getString("code");
            	throw new SyncException(msg, Integer.parseInt(err_code));
        	}
		}catch (JSONException e){
            e.printStackTrace();	
		}
	}

	/**
	 * Looks up the GET signed URL for a cloud name. A missing entry throws 22, for example any
	 * download during a first sync, when Login left this map empty.
	 */
	protected String GetGETSignedUrlU1(String cloud_name) throws SyncException{
        String sign_url = get_files_signed_url_map.get(cloud_name);
        if (sign_url == null){
            throw new SyncException("not url for cloud_name", 22);
        }
        return sign_url;
    }

	/**
	 * Same lookup rule as the GET version, for upload URLs.
	 */
	protected String GetPUTSignedUrlU1(String cloud_name) throws SyncException{
        String sign_url = put_files_signed_url_map.get(cloud_name);
        if (sign_url == null){
            throw new SyncException("not url for cloud_name", 22);
        }
        return sign_url;
    }

	/**
	 * Returns a temporary path the caller must delete. A local hash file is copied if one exists,
	 * otherwise the default hash URL from Login is downloaded and unpacked without a notebook
	 * check.
	 */
	protected String GetDefaultHashFileU1() throws SyncException{   
        String temp_file = FileHelper.newTempPath();
        String unicode_nbk_hash_path = AppUtils.getNbkHashPath();
        if (FileHelper.fileExists(unicode_nbk_hash_path)){
            FileHelper.copyFile(unicode_nbk_hash_path, temp_file);
        }    
        else{
            SignedurlGetFileDecompresss(default_hash_file_url, temp_file, false);
        }

        return temp_file;
    }

	/**
	 * Both execute phases call the same routine. The initial and regular paths differ only in how
	 * the table was prepared.
	 */
	protected void InitialSyncExecute() throws SyncException
	{
		ProcessSyncMark();
	}

	protected void RegularSyncExecute() throws SyncException
	{
		ProcessSyncMark();
	}

	/**
	 * Applies every table entry's opcode in index order, then marks kept files and reports 90 %.
	 * Each action method updates the entry's opcode, and where it transfers a file, its hashes, so
	 * the table saved afterwards reflects the result.
	 */
	protected void ProcessSyncMark() throws SyncException
	{
		String hashpath = GetDefaultHashFileU1();
		try {
			// The finally block deletes the temporary hash file even when ExamConvertRedir throws.
			sync_info.ExamConvertRedir(hashpath);
		} finally {
			FileHelper.deleteFile(hashpath);
		}
		// Progress starts at 10 and rises by 80 / Size() per entry using integer division. With 3
		// entries the step is 26, giving 36, 62 and 88. With more than 80 entries the step is 0
		// and the value stays at 10. An empty table never enters the loop, so no division happens.
		int current_process_percent = 10; 

		for (int work_ptr = 0; work_ptr < sync_info.Size(); work_ptr++) //文件个数循环
		{
			int current_opcode = sync_info.Opcode(work_ptr);
			
			switch(current_opcode)
			{
				case SYNC_NULL:
					String debug_msg = String.format("SYNC_NULL %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_PUT_TO_SERVER:
					debug_msg = String.format("SYNC_PUT_TO_SERVER %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_GET_TO_LOCAL:
					debug_msg = String.format("SYNC_GET_TO_LOCAL %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_DELETE_IN_LOCAL:
					debug_msg = String.format("SYNC_DELETE_IN_LOCAL %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_DELETE_IN_SERVER:
					debug_msg = String.format("SYNC_DELETE_IN_SERVER %s Tag SYNC_NO_SAVE_TO_FILE ", sync_info.Filename(work_ptr));
					break;
				case SYNC_SERVER_REDIR:
					debug_msg = String.format("SYNC_SERVER_REDIR %s Tag SYNC_SAVE_TO_FILE", sync_info.Filename(work_ptr));
					break;
				case SYNC_MERGE:
					debug_msg = String.format("SYNC_MERGE %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_KEEP:
					debug_msg = String.format("Later Work %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_WAIT_LOCAL_DELETE:
					debug_msg = String.format("SYNC_WAIT_LOCAL_DELETE %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_WAIT_LOCAL_UPLOAD:
					debug_msg = String.format("SYNC_WAIT_LOCAL_UPLOAD %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_WAIT_SERVER_DELETE:
					debug_msg = String.format("SYNC_WAIT_SERVER_DELETE %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_WAIT_SERVER_DOWNLOAD:
					debug_msg = String.format("SYNC_WAIT_SERVER_DOWNLOAD %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_SAVE_TO_FILE:
					debug_msg = String.format("SYNC_SAVE_TO_FILE %s", sync_info.Filename(work_ptr));
					break;
				case SYNC_NO_SAVE_TO_FILE:
					debug_msg = String.format("SYNC_NO_SAVE_TO_FILE %s", sync_info.Filename(work_ptr));
					break;
				default:
					debug_msg = String.format("Invalid opcode: %s", current_opcode);
					break;
			}
			current_process_percent += 80 / sync_info.Size();
			String short_msg="";
			// Keep and redirect entries show a generic "calculating" message. Others show the
			// file's base name, with "collect" replaced by a display label.
			if(!(current_opcode == SYNC_KEEP || current_opcode == SYNC_SERVER_REDIR)){
				short_msg = FileHelper.getBaseName(sync_info.Filename(work_ptr));
				if(short_msg.equals("collect"))short_msg="生词本";
				progressReport.reportProgress(current_process_percent, "同步 " + short_msg);     
			}else {
				progressReport.reportProgress(current_process_percent, "同步计算中");     
			}

			switch (current_opcode)
			{
				case SYNC_NULL:
					//do nothing
					break;
				case SYNC_PUT_TO_SERVER:
					PutToServer(work_ptr);
					break;
				case SYNC_GET_TO_LOCAL:
					GetToLocal(work_ptr);
					break;
				case SYNC_DELETE_IN_LOCAL:
					DeleteLocalFile(work_ptr);
					break;
				case SYNC_DELETE_IN_SERVER:
					// Server-side deletes send no request here. The entry is only marked
					// NO_SAVE_TO_FILE, which leaves it out of what is saved.
					sync_info.SetOpcode(work_ptr, SYNC_NO_SAVE_TO_FILE);
					break;
				case SYNC_SERVER_REDIR:
					// Redirect entries are marked for saving without any transfer.
					sync_info.SetOpcode(work_ptr, SYNC_SAVE_TO_FILE);
					break;
				case SYNC_MERGE:
					ComplexSync(work_ptr);
					break;
				default:
					break;
			}
		}
		
		// Runs after the loop because it relies on the opcodes the loop left behind. GetToLocal
		// does not change an entry's opcode, so downloaded entries are still GET_TO_LOCAL here.
		KeepManyFiles();
		progressReport.reportProgress(90, "同步数据结束");
    }
	
	/**
	 * Builds the colon-separated list of cloud names that Logout sends, and marks those entries
	 * for saving. Only KEEP and GET_TO_LOCAL entries are considered. Example: "file" entries named
	 * a and b give "a:b".
	 */
	protected void KeepManyFiles() throws SyncException
	{
		String keep_lst = "";
		for (int work_ptr = 0; work_ptr < sync_info.Size(); work_ptr++) //文件个数循环
	    {  
			String cur_cloud_name = sync_info.CloudName(work_ptr);
			String setting = sync_info.Setting(work_ptr);
			int opcode = sync_info.Opcode(work_ptr);

			// Entries with any other opcode were already settled by ProcessSyncMark.
			if ((opcode != SYNC_KEEP) && (opcode != SYNC_GET_TO_LOCAL))
			{
				continue;
			}

			// A "redir:" setting is marked for saving but left out of the list. Any other setting
			// throws 29 and stops the finish.
			if (setting.equals("file"))
			{
				keep_lst += cur_cloud_name + ":";
			}
			else if (!setting.startsWith("redir:"))
			{
				throw new SyncException(String.format("Invalid setting: %s, %s", setting, cur_cloud_name), 29);
			}
			sync_info.SetOpcode(work_ptr, SYNC_SAVE_TO_FILE);
		}

		// An empty list becomes null, and Logout then omits the files parameter.
		if (keep_lst.length() < 1)
			keep_many_files = null;
		else
			keep_many_files = keep_lst.substring(0, keep_lst.length()-1);//去掉最后一个分隔符
    }
	
	/**
	 * Download folder: the home directory followed by the old tag and a slash. For example, "h/"
	 * plus "t1" gives "h/t1/".
	 */
	protected String GetNBKDir()
	{
		return user_home_lang_dir + old_tag + "/";
	}
	
	/**
	 * Upload folder, built the same way from the current tag.
	 */
	protected String PutNBKDir()
	{
		return user_home_lang_dir + current_tag + "/";
	}
	
	/**
	 * Sets both this class's path and SyncInfo's. File paths below are built as notebook_dir plus
	 * the entry's file name with no separator, so the path must end with one.
	 */
	public void SetNotebookDir(String nbkpath)
	{
		notebook_dir = nbkpath;
		sync_info.SetNotebookDir(nbkpath);
	}

	/**
	 * Checks that the local notebook reads fully, uploads it compressed through its PUT URL, then
	 * records the file's time, MD5 and SHA-1 in the table. Afterwards the entry is always marked
	 * SAVE_TO_FILE with setting "file", even if it was a redirect before.
	 */
	protected void PutToServer(int work_ptr) throws SyncException
	{ 
    	String cloud_name = sync_info.CloudName(work_ptr);
        String setting = sync_info.Setting(work_ptr);
        String file_path = notebook_dir + sync_info.Filename(work_ptr);

        // A broken local notebook throws 22 before any network traffic, so nothing unreadable is
        // uploaded.
        if( !ToolKit.TryReadAll(file_path) )
        {
            throw new SyncException(
            String.format("PutToServer nbk broken: %s", FileHelper.getFileNameFromPath(file_path)),
            22);
        }
        String short_path = PutNBKDir() + cloud_name;
        String signed_url = GetPUTSignedUrlU1(cloud_name);//put_files_signed_url_map来自于登录
        SignedurlPutFileCompress(signed_url, file_path);

        // The values are read after the upload from the same local file, so the table matches what
        // was sent.
        int new_modified_time = GetModifiedTime(file_path);
        sync_info.SetModifiedTime(work_ptr, new_modified_time);
        sync_info.SetMd5Sum(work_ptr, SyncClient.getMd5(file_path));
        sync_info.SetSha1Sum(work_ptr, SyncClient.getSha1(file_path));

        sync_info.SetOpcode(work_ptr, SYNC_SAVE_TO_FILE);
        sync_info.SetSetting(work_ptr, "file");
    }

	/**
	 * Downloads one notebook into notebook_dir. A "file" setting uses the GET URL stored for the
	 * cloud name. A "redir:X" setting uses public_redir_base plus X and needs no signed URL. Any
	 * other setting throws 29. The opcode is left unchanged for KeepManyFiles.
	 */
	protected void GetToLocal(int work_ptr) throws SyncException
	{
		String cloud_name = sync_info.CloudName(work_ptr);
        String setting = sync_info.Setting(work_ptr);
        String file_path = notebook_dir + sync_info.Filename(work_ptr);
        String short_path = "";
        boolean redir = false; //redir意为下载的是 公有云端分享资源

        if (setting.equals("file")){
            short_path = GetNBKDir() + cloud_name; 
        }else if(setting.startsWith("redir:")){
            redir = true;
            short_path = setting.substring("redir:".length()); 
        }else{
            throw new SyncException(String.format("Invalid setting: %s, %s", setting, cloud_name), 29);
        }

        String signed_url = "";
        if (!redir){
            signed_url = GetGETSignedUrlU1(cloud_name); //get_files_signed_url_map 登陆时填入
        }else{
            signed_url = public_redir_base + short_path;
        }
        // valid_nbk is true, so a download that unpacks but does not read fully is retried and
        // finally throws 22.
        SignedurlGetFileDecompresss(signed_url, file_path, true);
        // The downloaded file gets the modification time stored in the table.
        SetModifiedTimeAndOther(file_path, sync_info.ModifiedTime(work_ptr));

        if (setting.equals("file")){
        }else if(setting.startsWith("redir:")){
        }else{
            throw new SyncException(String.format("Invalid setting: %s, %s", setting, cloud_name), 29);
        }
    }

	/**
	 * Three-way merge of one notebook. The remote copy is downloaded to a temporary file, merged
	 * with the local file by ToolKit.Sync, checked, copied over the local file and uploaded. The
	 * table then gets the new time and hashes, SAVE_TO_FILE and setting "file". URL selection
	 * follows the same "file" and "redir:" rule as GetToLocal.
	 */
	protected void ComplexSync(int work_ptr) throws SyncException
	{
		String cloud_name = sync_info.CloudName(work_ptr);
        String setting = sync_info.Setting(work_ptr);
        String local_path = notebook_dir + sync_info.Filename(work_ptr);
        String short_path = "";
        boolean redir = false;

        if (setting.equals("file"))
		{
            short_path = GetNBKDir() + cloud_name;
        }else if(setting.startsWith("redir:")){
            redir = true;
            short_path = setting.substring("redir:".length());
        }else{
            throw new SyncException(String.format("Invalid setting: %s, %s", setting, cloud_name), 29);
        }

        String signed_url;
        if (!redir)
		{
            signed_url = GetGETSignedUrlU1(cloud_name); 
        }
		else
		{
            signed_url = public_redir_base + short_path; 
        }

        String tmp_download_file = FileHelper.newTempPath();
		
        SignedurlGetFileDecompresss(signed_url, tmp_download_file, true);
        int remote_modified_time = sync_info.ModifiedTime(work_ptr);
        // The downloaded copy gets the server's time before merging. The local time is read now
        // because the copy step below replaces the local file.
        SetModifiedTimeAndOther(tmp_download_file, remote_modified_time);
        int local_modified_time = GetModifiedTime(local_path);

        String tmp_sync_path = FileHelper.newTempPath();
        // Argument order is output, remote, local. A nonzero result is passed to
        // ErrorState.setListVersion and thrown as 30.
        int result_code = ToolKit.Sync(tmp_sync_path, tmp_download_file, local_path);
        
        if (result_code != 0)
		{
            ErrorState.setListVersion(result_code);
            throw new SyncException(String.format("Code %d, Fail sync in sync: %s", result_code, FileHelper.getFileNameFromPath(local_path)),
            30);
        }

        if (!ToolKit.TryReadAll(tmp_sync_path)) //tmp_sync_path 存合并后的结果
		{
            throw new SyncException(String.format("ComplexSync nbk broken: %s",FileHelper.getFileNameFromPath(tmp_sync_path)),
                            22);
        }
        
        // The merged file is checked before it replaces the local notebook, so a broken merge
        // never overwrites it.
        if (!FileHelper.copyFile(tmp_sync_path, local_path))
		{
            throw new SyncException("Fail to copy file", 22);
        }

        // The later of the two times wins. For example, local 1700 and remote 1650 give 1700.
        int result_modified_time = (local_modified_time > remote_modified_time) ?
            local_modified_time : remote_modified_time;

 //上传
        SetModifiedTimeAndOther(local_path, result_modified_time);

        String remote_path = PutNBKDir() + cloud_name;

        SignedurlPutFileCompress(GetPUTSignedUrlU1(cloud_name), local_path);//put_files_signed_url_map来自于登录

        // The time is read back from the file after the upload, rather than reusing the computed
        // maximum, so the table matches what ToolKit stored.
        result_modified_time = GetModifiedTime(local_path);
        sync_info.SetModifiedTime(work_ptr, result_modified_time);
        sync_info.SetMd5Sum(work_ptr, SyncClient.getMd5(local_path));
        sync_info.SetSha1Sum(work_ptr, SyncClient.getSha1(local_path));
        sync_info.SetOpcode(work_ptr, SYNC_SAVE_TO_FILE);
        sync_info.SetSetting(work_ptr, "file"); 

        FileHelper.deleteFile(tmp_download_file);
        FileHelper.deleteFile(tmp_sync_path);
    }
	
	/**
	 * Removes the local notebook and marks the entry NO_SAVE_TO_FILE, so it is left out of the
	 * saved sync data.
	 */
	protected void DeleteLocalFile(int work_ptr)
	{
		FileHelper.deleteFile(notebook_dir + sync_info.Filename(work_ptr));
		sync_info.SetOpcode(work_ptr, SYNC_NO_SAVE_TO_FILE);
	}

	/**
	 * Saves the updated table, uploads it compressed under the watch file's PUT URL, deletes the
	 * temporary copy and logs out. It must run after the execute phase, because it saves the
	 * opcodes, times and hashes that phase wrote.
	 */
	protected void FinishSync() throws SyncException
	{
        progressReport.reportProgress(95, "同步结束");
       String sync_data_path = FileHelper.newTempPath();
       // A failed save throws 24 before any upload, so the server's watch file stays as it was.
       boolean is_success = sync_info.SaveSyncData(sync_data_path);
       if (!is_success)
       {
           throw new SyncException("Fail to SaveSyncData", 24);
       }

       String signed_url = GetPUTSignedUrlU1(watch_filename);
       SignedurlPutFileCompress(signed_url, sync_data_path);

       String tmp_cps_file_path = PutNBKDir() + watch_filename;
     
       FileHelper.deleteFile(sync_data_path);

       // Logout also clears all session state, so a new sync needs a fresh Login.
       Logout();
    }

	/**
	 * Tells the server the sync is finished, passing the kept file list when there is one. A
	 * failure reply throws through InterpretJsonAns. Session state is cleared only after that
	 * check.
	 */
	protected void Logout() throws SyncException
	{  
		Map<String, String> logoff_map = new HashMap<String, String>();     
		logoff_map.put("cmd","finish_nbk_sync_u1");
        if (keep_many_files != null)
		{
            logoff_map.put("files", keep_many_files);
        }
		String response_str = RetryTalkToSyncServer(logoff_map);
        if (response_str == null){
            throw new SyncException("Fail to retry_talk_to_sync_server", 23);
        }

        InterpretJsonAns(response_str);
        
        ClearSyncInfo();
    }
	
	public void ClearDecisionData(){
        decision_list.clear();
    }
	
	/**
	 * Empties the table and resets every field filled by Login, so IsLogin and IsFirstSync both
	 * return false afterwards. Decision rows and the error fields are left untouched.
	 */
	public void ClearSyncInfo(){
        getSyncInfo().Clear();
        
        user_home_lang_dir = null;
        old_tag = null;
        current_tag = null;
        default_hash_file_url = null;
        public_redir_base = null;
        keep_many_files = null;
        
        get_files_signed_url_map.clear();
        put_files_signed_url_map.clear();
    }

	/**
	 * True only when both tags are set and equal, which selects InitialSyncPrepare.
	 */
	public boolean IsFirstSync()
	{
        return  ( (old_tag != null) && 
                  (current_tag != null) && 
                  (old_tag.equals(current_tag)) );
    }
	
	public boolean IsLogin()
	{ 
		return current_tag != null;
    }
	
	/**
	 * Lazily creates and initialises the table. Most members read sync_info directly instead, so
	 * they rely on the constructor having called this.
	 */
	SyncInfo getSyncInfo()
	{
		if (sync_info == null)
		{
			sync_info = new SyncInfo();
			sync_info.Initial();
		}
		return sync_info;
	}
	
	/**
	 * Maps the stored error_code to a short text. Server codes 1 to 21 other than 7, 16 and 18
	 * give "Server Error", and 22 to 33 give "Local Error". Any other value, including 84 for a
	 * user abort, gives "Unknown Error".
	 */
	public String TranslateErrorCode(){
        String translate_error_msg = "";

        switch (error_code)
        {
        	case 7:
        		translate_error_msg = "Notebook synchronization is interupted";
        		break;
            
            case 0:
                translate_error_msg = "No Error";
                break;
            case 18:
                translate_error_msg = "Incorrect username or password";
                break;
            case 23:
                translate_error_msg = "Internet Error";
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 21:
        		translate_error_msg = "Server Error";
        		break;
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
        		translate_error_msg = "Local Error";
                break;
            case 16:
                translate_error_msg = "Local time is not universal";
                break;
            default:
                translate_error_msg = "Unknown Error";
                break;
        }
        return translate_error_msg;
    }
	
	/**
	 * Reads the global ErrorState rather than this object's error fields.
	 */
	public String ErrorMsg()
	{
		return ErrorState.getErrorDetail();
	}
    
	public int ErrorCode()
	{
		return ErrorState.getErrorCode();
	}
	
	public void SetMaxRetry(int retry_times)
	{
		max_retry_limit = retry_times;
	}
	
	/**
	 * Must be set before StartSync, which reads it to decide whether to stop after preparation.
	 */
	public void SetAutoSync(boolean auto_sync_in)
	{
		auto_sync = auto_sync_in;
	}
	
	/**
	 * Sets the download layer's cancel state. A failed post afterwards reports code 84 instead of
	 * 23.
	 */
	public void abortSync()
	{
		Downloader.cancel();
	}
	
	/**
	 * Adds or replaces a single URL. Login clears both maps first, so entries added before Login
	 * are dropped.
	 */
	public void insertGetUrlMap(String cloudName, String signedUrl)
	{
		get_files_signed_url_map.put(cloudName, signedUrl);
	}
	
	public void insertPutUrlMap(String cloudName, String signedUrl)
	{
		put_files_signed_url_map.put(cloudName, signedUrl);
	}
	
	public boolean isSyncAbort()
	{
		return Downloader.isCancelled();
	}
	
	/**
	 * Disposes the table and nulls the field. Members that read sync_info directly need
	 * getSyncInfo to run again before they are used.
	 */
	public void release()
	{
		sync_info.Dispose();
		sync_info = null;
	}
}
