/*
 * Caches subscription detail and purchase info for one good at a time, read from a bundled raw
 * JSON resource. load stores the entry matching goodId in the shared instance, and the getters
 * answer only for that same goodId, returning null for any other.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeInfo {

	int goodId;
	PurchaseInfo purchase;	
	SubscribeDetail detail;
	/**
	 * Created lazily by getInstance; goodId starts at 0 and detail and purchase at null until a
	 * load finds a match.
	 */
	static SubscribeInfo instance = null;
	// store pre-defined subscribe info
		
	public class PurchaseInfo {
		public String purchaseClass;
		public int originalPrice;
		public int currentPrice;
		public String bookName;
		
		public PurchaseInfo(String purchaseClass, int originalPrice, int currentPrice, String bookname) {
			this.purchaseClass = purchaseClass;
			this.originalPrice = originalPrice;
			this.currentPrice = currentPrice;
			this.bookName = bookname;
		}
	}
	
	public class SubscribeDetail {
		public String title;
		public String subTitle;
		public String detailInfo;
		public String notice;
		
		public SubscribeDetail(String title, String subTitle, String detailInfo, String notice) {
			this.title = title;
			this.subTitle = subTitle;
			this.detailInfo = detailInfo;
			this.notice = notice;
		}
	}
	
	public static SubscribeInfo getInstance(){
		if (instance == null) {
			instance = new SubscribeInfo();
		}
		return instance;
	}
	
	public PurchaseInfo getPurchaseInfo(int goodId) {
		if (goodId == this.goodId) {
			return this.purchase;
		}
		return null;
	}
	
	public SubscribeDetail getSubscribeDetail(int goodId) {
		if (goodId == this.goodId) {
			return this.detail;
		}
		return null;
	}
	
	public int getGoodId() {
		return this.goodId;
	}
	
	/**
	 * Unlike the id-checked getters, this reads purchase directly, so load must have found a match
	 * first.
	 */
	public int getCurrentPrice() {
		return this.purchase.currentPrice;
	}
	
	public void load(int goodId) {
		String content = AppUtils.readRawResourceText(R.raw.teacher_review_subscribe_detailinfo);
		if (content.length() == 0) {
			return;
		}
		
		try {
			JSONArray list = new JSONObject(content).getJSONArray("subscribeInfo");
			for (int i=0; i<list.length(); i++) {
				JSONObject o = (JSONObject) (list.get(i));
				int good = o.getInt("good_id_review");
				// Stops at the first matching entry, so later entries with the same id are never
				// read, and no match leaves earlier state unchanged.
				if (good != goodId) continue;
				
				/// setup good id;
				this.goodId = goodId;
				// subscribe detail
				String title = o.getString("title");
				// goodId is already updated at this point, so a missing key from here on leaves
				// goodId naming this entry while detail or purchase keep values from an earlier
				// load.
				String subTitle = o.getString("subTitle");
				String detailInfo = o.getString("detailInfo");
				String notice = o.getString("notice");
				this.detail = new SubscribeDetail(title, subTitle, detailInfo, notice);
				
				// purchase info
				JSONObject pinfo = o.getJSONObject("purchaseInfo");
				int originalPrice = pinfo.getInt("originalPrice");
				int currentPrice = pinfo.getInt("currentPrice");
				String pclass = pinfo.getString("purchaseClass");
				String booname = pinfo.getString("bookName");
				this.purchase = new PurchaseInfo(pclass, originalPrice, currentPrice, booname);
				break;
			}
		} catch (JSONException e) {
			// Parse errors are only logged; load has no return value, so callers see failure only
			// as null from the getters or as earlier data.
			e.printStackTrace();
		}
	}
}
