/*
 * Contract for a list item renderer: it creates row views, either plain or by view type, then
 * fills a created view with its label text or attached data for a given index.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract interface WordListItemRenderer {

	//创建子视图
	public abstract View createItemView(Context context, ViewGroup parent);

	//为创建好的子视图填充实际的显示数据
	public abstract void bindItem(Context context, View itemView, int index, String label);

	//为子视图填充附带数据
	public abstract void bindItemData(Context context, View itemView, int viewType, int itemWidth, int index, Object label);

	//按类型创建子视图
	public abstract View createViewForType(Context context, int viewType, ViewGroup parent);

}
