/*
 * Shows chapters as cards with a title and a subtitle, and hands the tapped Chapter to a listener
 * set through setItemOnClickListener.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.chapter.Chapter;

import java.util.List;

public class ChaptersAdapter extends RecyclerView.Adapter<ChaptersAdapter.ViewHolder> {

    private Context context;

    private ItemOnClickListener itemOnClickListener;
    /**
     * Stays null until setChapterList is called; getItemCount counts that as zero rows, so nothing
     * is bound before data arrives.
     */
    private List<Chapter> chapterList;

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    public ChaptersAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the whole list and redraws all rows; there are no per-item change notifications.
     */
    public void setChapterList(List<Chapter> data) {
        this.chapterList = data;
        notifyDataSetChanged();
    }

    @Override
    public ChaptersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChaptersAdapter.ViewHolder holder, int position) {
        Chapter chapter = chapterList.get(position);
        holder.titleLabel.setText(chapter.getTitle());
        holder.subtitleLabel.setText(chapter.getSubtitle());
        // The listener field is read when the card is tapped, not when it is bound, so a listener
        // set after binding still receives taps; it must be non-null by the first tap.
        holder.cardView.setOnClickListener((v) -> {
            itemOnClickListener.onClick(chapter);
        });
    }

    @Override
    public int getItemCount() {
        return chapterList == null ? 0 : chapterList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView titleLabel;
        TextView subtitleLabel;

        /**
         * Looks up the three views once per holder, so binding does not search the layout again.
         */
        public ViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            titleLabel = view.findViewById(R.id.title_label);
            subtitleLabel = view.findViewById(R.id.subtitle_label);
        }
    }

    public interface ItemOnClickListener {
        void onClick(Chapter chapter);
    }
}
