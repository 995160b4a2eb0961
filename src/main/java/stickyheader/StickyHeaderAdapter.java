/*
 * Three calls serve a grouped list: getHeaderId gives each row position a group id, then a header
 * holder is created and bound with a position and that id.
 */
package stickyheader;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose rows fall into groups under a header: rows with the same header id share one
 * header, made and bound by the adapter.
 */
public interface StickyHeaderAdapter<VH extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position, long headerId);
}
