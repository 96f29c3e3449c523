/*
 * Runs one data load per execution on a background thread through the shared sync manager and then
 * posts the outcome on the EventBus from the UI thread. The first execute parameter picks the load
 * type, 0 to 9; types 7 and 8 also need a second parameter. Callers must set groupId, groupIndex,
 * rangeStart and rangeEnd before execute, because the background step reads them. doInBackground
 * leaves taskType, resultValue and failed in fields, and onPostExecute reads them to choose
 * between a loaded event, a fallback event or no event. Users who are not logged in skip loading:
 * a state is computed from local data, added to the local points and posted.
 */
package com.bradedex.xz_cidao.tool;

import android.os.AsyncTask;

import app.data.ErrorState;
import app.data.FileHelper;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

public class DataLoadTask extends AsyncTask<Integer, String, Boolean> {
    /**
     * Taken from params[0] in doInBackground, so any value set before execute is overwritten;
     * onPostExecute branches on it again.
     */
    public int taskType;
    /**
     * Group coordinates, read by types 1 and 4 in both the load and the fallback state.
     */
    public int groupId;
    public int groupIndex;
    /**
     * Range bounds, read by types 2 and 4 in both the load and the fallback state.
     */
    public int rangeStart;
    public int rangeEnd;
    /**
     * Filled from params[1] only for types 7 and 8 and reused by onPostExecute to look up their
     * fallback state.
     */
    public int queryArg;
    /**
     * Count the loader wrote into slot 0 of its out-array, or getUpdateCount() for type 9; stays 0
     * for visitors and on a permission failure.
     */
    public int resultValue = 0;
    /**
     * Set only when the file permission check fails; onPostExecute treats it like error code 23
     * and posts a fallback state.
     */
    protected boolean failed = false;

    @Override
    protected Boolean doInBackground(Integer... params) {
        boolean res = false;
        // An execute call with no parameters throws ArrayIndexOutOfBoundsException here.
        taskType = params[0];
        // A visitor (not logged in) loads nothing; onPostExecute reckons the reward locally.
        if (!SyncManagerHolder.getInstance().IsLogin()) {
            // The returned value is ignored in the visitor branch of onPostExecute, which checks
            // login again itself.
            return true;
        }
        if (!FileHelper.checkPermission(CiDaoApplication.getAppContext())){
            failed = true;
            return false;
        }
        // a failed load is retried once when the error code is 2
        switch (taskType){
            case 0:
                // One-element array used as an out-parameter; the loader writes its count into
                // slot 0.
                int[] gCountArray = new int[1];
                res = SyncManagerHolder.getInstance().loadPoolData(gCountArray);
                if (!res && ErrorState.getErrorCode() == 2) {
                    res = SyncManagerHolder.getInstance().loadPoolData(gCountArray);
                }
                // Read whether or not the load succeeded, so after a failure it holds whatever the
                // loader left in slot 0, or 0 if it wrote nothing.
                resultValue = gCountArray[0];
                break;
            case 1: // Load Group
                { int[] count = new int[1];
                    res = SyncManagerHolder.getInstance().loadGroupData(groupId, groupIndex, count);
                    if (!res && ErrorState.getErrorCode() == 2) {
                        res = SyncManagerHolder.getInstance().loadGroupData(groupId, groupIndex, count);
                    }
                    resultValue = count[0];
                    break; }
            case 2:
                { int[] array = new int[1];
                    res = SyncManagerHolder.getInstance().loadRangeData(rangeStart, rangeEnd, array);
                    if (!res && ErrorState.getErrorCode() == 2) {
                        res = SyncManagerHolder.getInstance().loadRangeData(rangeStart, rangeEnd, array);
                    }
                    resultValue = array[0];
                    break; }
            case 3:
                { int[] array = new int[1];
                    res = SyncManagerHolder.getInstance().loadRecentData(array);
                    if (!res && ErrorState.getErrorCode() == 2) {
                        res = SyncManagerHolder.getInstance().loadRecentData(array);
                    }
                    resultValue = array[0];
                    break; }
            case 4:
                { int[] array = new int[1];
                    res = SyncManagerHolder.getInstance().loadCourseData(groupId, groupIndex, rangeStart, rangeEnd, array);
                    if (!res && ErrorState.getErrorCode() == 2) {
                        res = SyncManagerHolder.getInstance().loadCourseData(groupId, groupIndex, rangeStart, rangeEnd, array);
                    }
                    resultValue = array[0];
                    break; }
            case 5:
                { int[] array = new int[1];
                    res = SyncManagerHolder.getInstance().loadCustomData(array);
                    if (!res && ErrorState.getErrorCode() == 2) {
                        res = SyncManagerHolder.getInstance().loadCustomData(array);
                    }
                    resultValue = array[0];
                    break; }
            case 6:
                { int[] array = new int[1];
                    res = SyncManagerHolder.getInstance().loadFavoriteData(array);
                    if (!res && ErrorState.getErrorCode() == 2) {
                        res = SyncManagerHolder.getInstance().loadFavoriteData(array);
                    }
                    resultValue = array[0];
                    break; }
            // Types 7 and 8 share one body and differ only in the taskType carried by the posted
            // events.
            case 7: // fall through
            case 8:
                { int[] array = new int[1];
                    // Without the query argument the result stays false and queryArg keeps its old
                    // value; for a logged-in user a fallback is then posted only if ErrorState's
                    // current code is 23.
                    if (params.length != 2) {
                        return res;
                    }
                    queryArg = params[1];
                    res = SyncManagerHolder.getInstance().loadQueryData(queryArg, array);
                    if (!res && ErrorState.getErrorCode() == 2) {
                        res = SyncManagerHolder.getInstance().loadQueryData(queryArg, array);
                    }
                    resultValue = array[0];
                    break; }
            case 9:
                // Loads by a fixed name; the count comes from getUpdateCount() instead of an
                // out-array.
                res = SyncManagerHolder.getInstance().loadNamedData("challenge_simulation");
                if (!res && ErrorState.getErrorCode() == 2) {
                    res = SyncManagerHolder.getInstance().loadNamedData("challenge_simulation");
                }
                resultValue = SyncManagerHolder.getInstance().getUpdateCount();
                break;
        }
        // A taskType outside 0 to 9 matches no case and returns false.
        return res;
    }

    /**
     * Runs on the UI thread. For a visitor, it adds the local reward to the visitor points and
     * posts one state event for every task type.
     * Otherwise it posts the loaded count on success, or the fallback state for the types listed
     * below.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Login is read again on the UI thread, so if it changed while the load ran, this branch
        // can differ from the one doInBackground took.
        boolean isInit = !SyncManagerHolder.getInstance().IsLogin();
        // Types 3, 5, 6, 7 and 8 get state 0 in the visitor branch; type 9 keeps 2.
        int viewPagerState = 2;
        if (isInit) {
            switch (taskType) {
                case 0:
                    viewPagerState = SyncManagerHolder.getInstance().getPoolState(0);
                    break;
                case 2:
                    viewPagerState = SyncManagerHolder.getInstance().getRangeState(rangeStart, rangeEnd);
                    break;
                case 1:
                    viewPagerState = SyncManagerHolder.getInstance().getGroupState(groupId, groupIndex);
                    break;
                case 4:
                    // Type 4 adds the two states: a group state of 1 and a range state of 2 give
                    // 3.
                    viewPagerState = SyncManagerHolder.getInstance().getGroupState(groupId, groupIndex) + SyncManagerHolder.getInstance().getRangeState(rangeStart, rangeEnd);
                    break;
                case 9:
                    viewPagerState = 2;
                    break;
                default:
                    viewPagerState = 0;
                    break;
            }
            // The computed state is added to the local points for every visitor task, including 0
            // for the default types and 2 for type 9.
            SyncManagerHolder.getInstance().addLocalPoint(viewPagerState);
            // For visitors the event carries the state in the slot that otherwise holds the loaded
            // count, with an empty message.
            EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(viewPagerState, "", taskType));
        } else {
            // Fetched once before the switch and sent with every success event.
            String error_message = SyncManagerHolder.getInstance().getErrorMessage();
            // One-element out-array: checkState writes a flag into slot 0, which becomes the third
            // argument of the fallback event.
            boolean[] isInit_tmp = {false};
            // on failure a fallback state is posted when the network was unavailable or the error code is 23
            switch (taskType) {
                case 8: // fall through
                case 7:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    } else if (failed || ErrorState.getErrorCode() == 23) {
                        viewPagerState = SyncManagerHolder.getInstance().getQueryState(queryArg);
                        SyncManagerHolder.getInstance().checkState(viewPagerState, isInit_tmp);
                        EventBus.getDefault().post(new UiStateHolders.DataLoadFallbackEvent(viewPagerState, taskType, isInit_tmp[0]));
                    }
                    break;
                case 1: // Load Group
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    } else if (failed || ErrorState.getErrorCode() == 23){
                        viewPagerState = SyncManagerHolder.getInstance().getGroupState(groupId, groupIndex);
                        SyncManagerHolder.getInstance().checkState(viewPagerState, isInit_tmp);
                        EventBus.getDefault().post(new UiStateHolders.DataLoadFallbackEvent(viewPagerState, taskType, isInit_tmp[0]));
                    }
                    break;
                case 2:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    } else if (failed || ErrorState.getErrorCode() == 23){
                        viewPagerState = SyncManagerHolder.getInstance().getRangeState(rangeStart, rangeEnd);
                        SyncManagerHolder.getInstance().checkState(viewPagerState, isInit_tmp);
                        EventBus.getDefault().post(new UiStateHolders.DataLoadFallbackEvent(viewPagerState, taskType, isInit_tmp[0]));
                    }
                    break;
                case 4:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    } else if (failed || ErrorState.getErrorCode() == 23){
                        viewPagerState = SyncManagerHolder.getInstance().getGroupState(groupId, groupIndex) + SyncManagerHolder.getInstance().getRangeState(rangeStart, rangeEnd);
                        SyncManagerHolder.getInstance().checkState(viewPagerState, isInit_tmp);
                        EventBus.getDefault().post(new UiStateHolders.DataLoadFallbackEvent(viewPagerState, taskType, isInit_tmp[0]));
                    }
                    break;
                // Types 3 and 5 post nothing on failure, so their listeners get no event.
                case 3:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    }
                    break;
                case 0:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    } else if (failed || ErrorState.getErrorCode() == 23){
                        viewPagerState = SyncManagerHolder.getInstance().getPoolState(0);
                        SyncManagerHolder.getInstance().checkState(viewPagerState, isInit_tmp);
                        EventBus.getDefault().post(new UiStateHolders.DataLoadFallbackEvent(viewPagerState, taskType, isInit_tmp[0]));
                    }
                    break;
                case 5:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    }
                    break;
                case 6:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    } else if (failed || ErrorState.getErrorCode() == 23){
                        // Type 6 asks for pool state 6, while type 0 asks for pool state 0.
                        viewPagerState = SyncManagerHolder.getInstance().getPoolState(6);
                        SyncManagerHolder.getInstance().checkState(viewPagerState, isInit_tmp);
                        EventBus.getDefault().post(new UiStateHolders.DataLoadFallbackEvent(viewPagerState, taskType, isInit_tmp[0]));
                    }
                    break;
                case 9:
                    if (aBoolean) {
                        EventBus.getDefault().post(new UiStateHolders.DataLoadedEvent(resultValue, error_message, taskType));
                    } else if (failed || ErrorState.getErrorCode() == 23){
                        // Type 9 has no stored state to look up, so the fallback uses the fixed
                        // value 2.
                        viewPagerState = 2;
                        SyncManagerHolder.getInstance().checkState(viewPagerState, isInit_tmp);
                        EventBus.getDefault().post(new UiStateHolders.DataLoadFallbackEvent(viewPagerState, taskType, isInit_tmp[0]));
                    }
                    break;
            }
        }
    }

}
