/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (its old support-library API is
 * not served by any registry): rows from one layout filled by convert, header views above them,
 * an empty view in their place when there are none, a fade-in and item clicks.
 */
package com.chad.library.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        /** position: the item's index in the data (headers not counted). */
        void onItemClick(View view, int position);
    }

    private static final int ITEM = 0, EMPTY = 1, HEADER = 2;

    private final Context context;
    private final int layoutResId;
    private List<T> data;
    private final List<View> headers = new ArrayList<View>();
    private View emptyView;
    private boolean animate;
    private int lastAnimated = -1;
    private OnRecyclerViewItemClickListener onItemClick;

    public BaseQuickAdapter(Context context, int layoutResId, List<T> data) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(BaseViewHolder helper, T item);

    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        lastAnimated = -1;
        notifyDataSetChanged();
    }

    public void addHeaderView(View header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        notifyDataSetChanged();
    }

    public void openLoadAnimation() {
        animate = true;
    }

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        onItemClick = listener;
    }

    @Override
    public int getItemCount() {
        return headers.size() + (data.isEmpty() && emptyView != null ? 1 : data.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size())
            return HEADER + position;
        return data.isEmpty() ? EMPTY : ITEM;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= HEADER)
            return new BaseViewHolder(headers.get(viewType - HEADER));
        if (viewType == EMPTY)
            return new BaseViewHolder(emptyView);
        final BaseViewHolder holder = new BaseViewHolder(
                LayoutInflater.from(context).inflate(layoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null)
                    onItemClick.onItemClick(v, holder.getAdapterPosition() - headers.size());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (holder.getItemViewType() != ITEM)
            return;
        convert(holder, data.get(position - headers.size()));
        if (animate && position > lastAnimated) {
            lastAnimated = position;
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(1f).setDuration(300).start();
        }
    }
}
