/*
 * Remaps a saved integer for each quest across app version steps, using a table read once from a
 * raw JSON resource. getInstance creates the single instance lazily and loads the text.
 * applyUpgrades then moves one version at a time; each step finds the quest's array for that exact
 * old and new version pair and uses the current value as an index into it. A step with no matching
 * array, or a value outside the array's range, leaves the value unchanged.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeFormTable {
    private String formJson;
    public static UpgradeFormTable instance;//单例模式

    private UpgradeFormTable() {

    }

    public static UpgradeFormTable getInstance() {
        if (null == instance) {
            instance = new UpgradeFormTable();
            //初始化
            instance.loadFormData();
        }
        return instance;
    }

    private ArrayList<Integer> getUpgradeList(int questId, int fromVersion, int toVersion) {
        ArrayList<Integer> upgradeList = new ArrayList<>();

        //根据题目id和新旧的版本找到对应的升级数据数组
        JSONArray upgradeFormArray = findUpgradeForm(questId, fromVersion, toVersion);
        if (null == upgradeFormArray) {// 没找到对应数据，返回空的集合
            return upgradeList;
        }
        //填入对象集合并返回
        try {
            for (int i = 0; i < upgradeFormArray.length(); i++) {
                upgradeList.add(upgradeFormArray.getInt(i));
            }
        } catch (JSONException e) {
            // A bad element stops the copy, so the list keeps only the values read before it.
            e.printStackTrace();
        }

        return upgradeList;
    }

    private int getUpgradeValue(int questId, int fromVersion, int toVersion, int index) {
        //找到升级数据数组集合
        ArrayList<Integer> upgradeFormList = getUpgradeList(questId, fromVersion, toVersion);
        //为空，或者长度为0，或者越界，返回原index
        if (null == upgradeFormList || upgradeFormList.size() == 0 || index < 0 || index >= upgradeFormList.size())
            return index;
        //返回对应的index位置上的值
        return upgradeFormList.get(index);
    }

    //根据题目id和版本号找到对应的升级数据数组
    private JSONArray findUpgradeForm(int questId, int fromVersion, int toVersion) {
        // The JSON text is parsed again on every lookup; only the first entry matching both
        // quest_id and the version pair is used.
        if (TextUtils.isEmpty(formJson)) return null;

        try {
            JSONObject upgradeFormTable = new JSONObject(formJson);
            JSONArray formList = upgradeFormTable.getJSONArray("form_list");

            for (int i = 0; i < formList.length(); i++) {
                //找到所有的表单数据
                JSONObject questForm = formList.getJSONObject(i);
                //id对应就去数组中找，寻找新旧这两个版本号对应的版本更新数据
                if (questForm.getInt("quest_id") == questId) {
                    JSONArray formUpgradeList = questForm.getJSONArray("upgrade_form_list");
                    //旧版本号和新版本号都对应则返回对应的数据JSONArray
                    for (int j = 0; j < formUpgradeList.length(); j++) {
                        JSONObject upgradeForm = formUpgradeList.getJSONObject(j);
                        if (upgradeForm.getInt("old_version_code") == fromVersion
                                && upgradeForm.getInt("new_version_code") == toVersion) {
                            return upgradeForm.getJSONArray("upgrade_form");
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //读取本地数据，并赋值给formJson对象
    private void loadFormData() {
        formJson = AppUtils.readRawResourceText(R.raw.quest_upgrade_form);
    }

    public int applyUpgrades(int questId, int savedVersion, int currentVersion, int value) {
        // Example: saved 3 and current 5 run the steps 3 to 4 and 4 to 5. If the 3 to 4 array is
        // [0, 2, 1], value 1 becomes 2, and a missing 4 to 5 array keeps it at 2. A saved version
        // at or above current returns the value as is.
        for (int version = savedVersion; version < currentVersion; version++) {
            value = getUpgradeValue(questId, version, version + 1, value);
        }

        return value;
    }
}
