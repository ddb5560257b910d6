/*
 * Shows reviews as numbered cards with a rating bar, title, content, date and reviewer name. The
 * caller supplies the list through setReviewList, which rebinds every row, and registers a
 * listener. Tapping a card passes its Review to that listener.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.review.Review;

import java.util.List;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ViewHolder> {

  private Context context;
  /**
   * Null until setReviewList is called; getItemCount returns zero then.
   */
  private List<Review> reviewList;
  private ItemOnClickListener itemOnClickListener;

  public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
    this.itemOnClickListener = itemOnClickListener;
  }

  public ReviewsAdapter(Context context) {
    this.context = context;
  }

  public void setReviewList(List<Review> reviewList) {
    this.reviewList = reviewList;
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view =
            LayoutInflater.from(context).inflate(R.layout.item_review, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    Review review = reviewList.get(i);
    viewHolder.ratingBar.setRating(review.getRating());
    viewHolder.titleLabel.setText(review.getTitle());
    viewHolder.subtitleLabel.setText(review.getContent());
    // extraLabel carries the date and extraLabel2 the reviewer name.
    viewHolder.extraLabel.setText(review.getDate());
    viewHolder.extraLabel2.setText(review.getReviewer());
    // Positions are zero-based, so the first row shows "1".
    viewHolder.numLabel.setText(String.valueOf(i + 1));
    // The listener must be registered before any card is tapped, because the lambda calls it
    // directly.
    viewHolder.cardView.setOnClickListener(v -> itemOnClickListener.onClick(review));
  }

  @Override
  public int getItemCount() {
    // Zero rows until a list has been set.
    return reviewList == null ? 0 : reviewList.size();
  }

  public interface ItemOnClickListener {
    void onClick(Review review);
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    MaterialCardView cardView;
    TextView titleLabel;
    TextView subtitleLabel;
    TextView extraLabel;
    TextView extraLabel2;
    TextView numLabel;
    RatingBar ratingBar;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      cardView = itemView.findViewById(R.id.card_view);
      ratingBar = itemView.findViewById(R.id.rating_bar);
      titleLabel = itemView.findViewById(R.id.title_label);
      subtitleLabel = itemView.findViewById(R.id.subtitle_label);
      extraLabel = itemView.findViewById(R.id.extra_label);
      extraLabel2 = itemView.findViewById(R.id.extra_label2);
      numLabel = itemView.findViewById(R.id.num_label);
    }
  }
}
