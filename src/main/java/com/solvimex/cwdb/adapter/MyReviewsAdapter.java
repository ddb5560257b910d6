/*
 * Lists the user's own reviews as numbered cards. Each card pairs details of the reviewed book
 * (cover, name, type names from TypeListManager, authors) with the review's rating, title, content
 * and date. The caller supplies the list through setMyReviewList and registers a listener. The
 * edit button on each card, not the card itself, passes the bound MyReview to that listener.
 * Picasso loads the book cover with 2:3 placeholder images.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.me.MyReview;
import com.solvimex.cwdb.global.TypeListManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyReviewsAdapter extends RecyclerView.Adapter<MyReviewsAdapter.ViewHolder> {

  private Context context;
  /**
   * Null until setMyReviewList is called; getItemCount returns zero then.
   */
  private List<MyReview> myReviewList;
  private ItemOnClickListener itemOnClickListener;

  public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
    this.itemOnClickListener = itemOnClickListener;
  }

  public MyReviewsAdapter(Context context) {
    this.context = context;
  }

  public void setMyReviewList(List<MyReview> myReviewList) {
    this.myReviewList = myReviewList;
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view =
            LayoutInflater.from(context).inflate(R.layout.item_my_review, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    MyReview myReview = myReviewList.get(i);
    // Only the edit button gets a click handler here. The listener must be registered before it is
    // tapped, because the lambda calls it directly.
    viewHolder.editImageButton.setOnClickListener(v -> itemOnClickListener.onClick(myReview));
    // Each review's getBook() is read several times in this method, so every review must carry a
    // book.
    String coverUrl = myReview.getBook().getCoverUrl();
    if (coverUrl == null || coverUrl.equals("")) {
      // Cancels a load still pending from this holder's earlier review, so it cannot replace the
      // empty cover.
      Picasso.get().cancelRequest(viewHolder.bookCoverImageView);
      viewHolder.bookCoverImageView.setImageResource(R.drawable.empty_cover_2to3);
    } else {
      // Values starting with "http" are used as full URLs; any other value is appended to the
      // fixed media host base, so "b.png" becomes that base followed by "b.png".
      Uri coverUri = coverUrl.startsWith("http") ? Uri.parse(coverUrl)
              : Uri.parse("http://media-host.example/" + coverUrl);
      Picasso.get()
              .load(coverUri)
              .placeholder(R.drawable.progress_animation)
              .error(R.drawable.empty_cover_2to3)
              .into(viewHolder.bookCoverImageView);
    }
    viewHolder.bookNameLabel.setText(myReview.getBook().getName());
    String strBookTypes =
            TypeListManager.convertBookTypesFromNumsToString(myReview.getBook().getTypes());
    viewHolder.bookTypesLabel.setText(strBookTypes);
    viewHolder.bookAuthorsLabel.setText(myReview.getBook().getAuthors());
    // Shows the review's rating as stars on the RatingBar.
    viewHolder.ratingBar.setRating(myReview.getRating());
    viewHolder.titleLabel.setText(myReview.getTitle());
    viewHolder.subtitleLabel.setText(myReview.getContent());
    viewHolder.extraLabel.setText(myReview.getDate());
    // Positions are zero-based, so the first row shows "1".
    viewHolder.numLabel.setText(String.valueOf(i + 1));
  }

  @Override
  public int getItemCount() {
    return myReviewList == null ? 0 : myReviewList.size();
  }

  public interface ItemOnClickListener {
    void onClick(MyReview myReview);
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    MaterialCardView cardView;
    ImageView bookCoverImageView;
    TextView bookNameLabel;
    TextView bookTypesLabel;
    TextView bookAuthorsLabel;
    TextView titleLabel;
    TextView subtitleLabel;
    TextView extraLabel;
    TextView numLabel;
    ImageButton editImageButton;
    RatingBar ratingBar;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      cardView = itemView.findViewById(R.id.card_view);
      bookCoverImageView = itemView.findViewById(R.id.my_review_book_cover_image_view);
      bookNameLabel = itemView.findViewById(R.id.my_review_book_name_label);
      bookTypesLabel = itemView.findViewById(R.id.my_review_book_types_label);
      bookAuthorsLabel = itemView.findViewById(R.id.my_review_book_authors_label);
      ratingBar = itemView.findViewById(R.id.my_review_rating_bar);
      titleLabel = itemView.findViewById(R.id.my_review_title_label);
      subtitleLabel = itemView.findViewById(R.id.my_review_subtitle_label);
      extraLabel = itemView.findViewById(R.id.my_review_extra_label);
      numLabel = itemView.findViewById(R.id.my_review_num_label);
      editImageButton = itemView.findViewById(R.id.my_review_edit_image_button);
    }
  }
}
