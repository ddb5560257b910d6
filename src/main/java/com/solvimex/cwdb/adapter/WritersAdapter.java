/*
 * Binds a list of Writer objects to card rows in a RecyclerView. setWriterList stores the list and
 * rebinds everything, onCreateViewHolder inflates item_writer and caches its views in ViewHolder,
 * and onBindViewHolder fills in the name, type text, affiliation, a rank number and the avatar
 * through Picasso. Card taps go to the listener given to setItemOnClickListener, and the click
 * lambda calls that listener without a null check.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WritersAdapter extends RecyclerView.Adapter<WritersAdapter.ViewHolder> {
    private Context context;
    private ItemOnClickListener itemOnClickListener;
    private List<Writer> writerList;

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    public interface ItemOnClickListener {
        void onClick(Writer writer);
    }

    public WritersAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the list by reference and redraws every row. A null list is accepted and shows no
     * rows, because getItemCount returns 0 for it.
     */
    public void setWriterList(List<Writer> writerList) {
        this.writerList = writerList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_writer, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Writer writer = writerList.get(position);
        holder.titleLabel.setText(writer.getName());
        String typesString = TypeListManager.convertWriterTypesFromNumsToString(writer.getTypes());
        holder.subtitleLabel.setText(typesString);
        holder.extraLabel.setText(writer.getAffiliation());
        // The rank is one-based, so position 0 shows 1.
        holder.numLabel.setText(String.valueOf(position + 1));
        // itemView的点击
        holder.cardView.setOnClickListener(v -> itemOnClickListener.onClick(writer));
        // 加载图片
        String avatarUrl = writer.getAvatarUrl();
        if (avatarUrl != null && !avatarUrl.equals("")){
            Uri uri;
            // Strings starting with http are used as full URLs, and this includes https. Any other
            // value is treated as a path and appended to the fixed image base, so a/b.jpg becomes
            // that base followed by a/b.jpg.
            if (avatarUrl.startsWith("http")) {
                uri = Uri.parse(avatarUrl);
            } else {
                uri = Uri.parse("http://images.example/" + avatarUrl);
            }
            Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.empty_cover_1to1)
                    .into(holder.coverImageView);
        } else {
            // Rows are recycled, so any load still running for an earlier writer in this view is
            // cancelled first. Otherwise it could finish later and replace the empty cover.
            Picasso.get().cancelRequest(holder.coverImageView);
            holder.coverImageView.setImageResource(R.drawable.empty_cover_1to1);
        }
    }

    @Override
    public int getItemCount() {
        return writerList == null ? 0 : writerList.size();
    }

    /**
     * Finds each child view once per inflated row, so every later bind reuses them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView cardView;
        ImageView coverImageView;
        TextView titleLabel;
        TextView subtitleLabel;
        TextView extraLabel;
        TextView numLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            coverImageView = itemView.findViewById(R.id.cover_image_view);
            titleLabel = itemView.findViewById(R.id.title_label);
            subtitleLabel = itemView.findViewById(R.id.subtitle_label);
            extraLabel = itemView.findViewById(R.id.extra_label);
            numLabel = itemView.findViewById(R.id.num_label);
        }
    }
}
