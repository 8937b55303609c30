/*
 * Base adapter that asks a subclass to create a row only when the list offers no recycled view,
 * then binds the item at that position every time. The position doubles as the item id.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：子类用 newView 创建行、用 bindView 绑定数据。
 * 直接使用调用者传入的 List（不复制），调用者改动 List 后 notifyDataSetChanged 即可
 */
public abstract class CustomAdapter<T> extends BaseAdapter {

    private Context context;
    protected LayoutInflater inflater;
    protected List<T> list;

    public CustomAdapter(Context context, List<T> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    /** 创建一行的视图 */
    public abstract View newView(Context context, ViewGroup parent, int position);

    /** 把 item 的数据绑定到一行的视图上 */
    public abstract void bindView(View view, Context context, T item, int position);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Called only when there is no recycled view, so newView must return a view that
            // bindView can fill for any item.
            view = newView(context, parent, position);
        }
        // Runs for new and recycled views alike. bindView must set every field, or a recycled row
        // keeps the previous item's data.
        bindView(view, context, getItem(position), position);
        return view;
    }
}
