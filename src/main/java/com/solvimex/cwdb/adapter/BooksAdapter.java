/*
 * Shows a list of books as cards with a rank number, title, type names, authors and cover, and
 * reports a tap on a card to a listener set by the caller. Covers load through Picasso, and a
 * relative path is prefixed with a fixed server base URL.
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
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.ViewHolder> {

    private Context context;

    private ItemOnClickListener itemOnClickListener;
    /**
     * Stays null until setBookList is called; getItemCount treats null as an empty list.
     */
    private List<Book> bookList;

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    public BooksAdapter(Context context) {
        this.context = context;
    }

    public void setBookList(List<Book> data) {
        this.bookList = data;
        notifyDataSetChanged();
    }

    @Override
    public BooksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_book, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BooksAdapter.ViewHolder holder, int position) {
        Book book = bookList.get(position);
        holder.titleLabel.setText(book.getName());
        // TypeListManager turns the book's numeric types into the display text.
        String subtitle = TypeListManager.convertBookTypesFromNumsToString(book.getTypes());
        holder.subtitleLabel.setText(subtitle);
        holder.extraLabel.setText(book.getAuthors());
        // Shows a 1-based rank: position 0 displays "1".
        holder.numLabel.setText(String.valueOf(position + 1));
        // The listener field is read at tap time, so setItemOnClickListener must have been called
        // before the first tap.
        holder.cardView.setOnClickListener((v) -> {
            itemOnClickListener.onClick(book);
        });

        String coverUrl = book.getCoverUrl();
        // A view holder is reused across rows, so any pending Picasso load for its image is
        // cancelled before the empty cover is set; otherwise a late load from an earlier book
        // could overwrite it.
        if (coverUrl == null || coverUrl.equals("")){
            Picasso.get().cancelRequest(holder.coverImageView);
            holder.coverImageView.setImageResource(R.drawable.empty_cover_2to3);
        } else {
            Uri coverUri;
            // Relative cover paths are served by the app's server.
            if (coverUrl.startsWith("http")){
                coverUri = Uri.parse(coverUrl);
            } else {
                coverUri = Uri.parse("http://books.example/" + coverUrl);
            }
            // Shows a progress animation while the image loads and the empty cover if the load
            // fails.
            Picasso.get()
                    .load(coverUri)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.empty_cover_2to3)
                    .into(holder.coverImageView);
        }
    }

    @Override
    public int getItemCount() {
        return bookList == null ? 0 : bookList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        ImageView coverImageView;
        TextView titleLabel;
        TextView subtitleLabel;
        TextView extraLabel;
        TextView numLabel;

        public ViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            coverImageView = view.findViewById(R.id.cover_image_view);
            titleLabel = view.findViewById(R.id.title_label);
            subtitleLabel = view.findViewById(R.id.subtitle_label);
            extraLabel = view.findViewById(R.id.extra_label);
            numLabel = view.findViewById(R.id.num_label);
        }
    }

    public interface ItemOnClickListener {
        void onClick(Book book);
    }
}
