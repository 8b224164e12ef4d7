// Stand-in for the list-adapter helper library's view holder (not served here), written for this
// project: see README.
package com.chad.library.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView holder whose child views, once added with addOnClickListener, report their clicks
 * with the holder's position to the adapter's OnItemChildClickListener.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    public interface OnItemChildClickListener {
        void onItemChildClick(View view, int position);
    }

    private OnItemChildClickListener listener;

    public BaseViewHolder(View view) {
        super(view);
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.listener = listener;
    }

    public BaseViewHolder addOnClickListener(int viewId) {
        View child = itemView.findViewById(viewId);
        if (child != null) {
            child.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemChildClick(v, position);
                }
            });
        }
        return this;
    }
}
