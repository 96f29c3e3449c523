/*
 * Lists lesson outline entries as rows of title and content in a BaseAdapter, reusing row views
 * through a holder kept as the view's tag; only the last row also shows the number of valid days
 * passed to the constructor.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;

import java.util.List;

public class SaleClassDetailAdapter extends BaseAdapter {
  List<LessonGoodManager.LessonOutline> items;

  private LayoutInflater inflater;

  /**
   * Shown only on the last row; for example, 30 is displayed as "30天".
   */
  int validDays;
  Context context;

  public SaleClassDetailAdapter(Context context, List<LessonGoodManager.LessonOutline> items, int days) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.items = items;
    this.validDays = days;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    DetailViewHolder holder;
    // A new row looks up its child views once and stores them in a holder set as the view's tag; a
    // recycled row gets that holder back from the tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.sale_class_detail_item, parent, false);
      holder = new DetailViewHolder();
      holder.titleTextView = (TextView) convertView.findViewById(R.id.title_textView);
      holder.contentTextView = (TextView) convertView.findViewById(R.id.content_textView);
      // 有效期
      holder.validityLayout =
          (RelativeLayout) convertView.findViewById(R.id.period_of_validity_relativeLayout);
      holder.validityTextView = (TextView) convertView.findViewById(R.id.period_of_validity_textView);
      convertView.setTag(holder);

    } else {
      holder = (DetailViewHolder) convertView.getTag();
    }

    if (position < items.size()) {
      LessonGoodManager.LessonOutline data = items.get(position);
      holder.titleTextView.setText(data.title);
      holder.contentTextView.setText(data.content);

      // 显示时间
      if (position == items.size() - 1) {
        holder.validityLayout.setVisibility(View.VISIBLE);
        holder.validityTextView.setText(String.format("%d天", validDays));
      } else {
        holder.validityLayout.setVisibility(View.GONE);
        holder.validityTextView.setText("");
      }
    }
    return convertView;
  }

  class DetailViewHolder {
    TextView titleTextView;
    TextView contentTextView;
    // 时间
    RelativeLayout validityLayout;
    TextView validityTextView;
  }
}
