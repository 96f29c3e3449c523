/*
 * List adapter that shows each string of a book-name list as one row, inflating choose_book_item
 * and writing the name into its bookname TextView. The list is held by reference and can be
 * swapped with setBooks, and row positions double as item and id.
 */
package com.bradedex.xz_cidao.module.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends BaseAdapter {
    private List<String> books = new ArrayList<>();
    private Context context;

    public BookAdapter(Context context, List<String> books) {

        this.books = books;
        this.context = context;
    }

    /**
     * Replaces only the list reference, so the ListView shows the new rows once
     * notifyDataSetChanged is called.
     */
    public void setBooks(List<String> books) {
        this.books = books;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so no row is requested.
        if (books == null) {
            return 0;
        }
        if (books.isEmpty()) {
            return 0;
        }
        return books.size();
    }

    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater=LayoutInflater.from(context);
//对控件对象进行实例化
        final ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is passed in, and the holder is stored
        // on the view's tag so that reused rows get it back.
        if(convertView==null){
            viewHolder=new ViewHolder();
            convertView=inflater.inflate(R.layout.choose_book_item,null);
            //设置viewHolder对象为convertView（view对象）的标记(tag)，即，通过viewHolder 可以获得所有界面控件
            convertView.setTag(viewHolder);
        }else{
            //给viewHolder赋值
            viewHolder=(ViewHolder) convertView.getTag();
        }
//实例化item布局里面的控件
        viewHolder.nameView=(TextView) convertView.findViewById(R.id.bookname);
        //给控件的组件赋值
        viewHolder.nameView.setText(books.get(position));

        return convertView;
    }

    @Override
    public long getItemId(int position) {


        return position;
    }

    static class ViewHolder{
        TextView nameView;
    }
}
