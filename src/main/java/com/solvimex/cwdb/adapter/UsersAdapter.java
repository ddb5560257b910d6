/*
 * Lists users by name on cards, and tapping a card hands its User to the registered listener.
 * setUserList swaps the list and rebinds every row.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.user.User;

import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {

  private Context context;
  /**
   * Null until setUserList is called; getItemCount returns zero then, so binding never reads it.
   */
  private List<User> userList;
  private ItemOnClickListener itemOnClickListener;

  public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
    this.itemOnClickListener = itemOnClickListener;
  }

  public UsersAdapter(Context context) {
    this.context = context;
  }

  public void setUserList(List<User> userList) {
    this.userList = userList;
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view =
            LayoutInflater.from(context).inflate(R.layout.user_item, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    User user = userList.get(i);
    viewHolder.nameLabel.setText(user.getName());
    // The listener must be registered before any card is tapped, because the lambda calls it
    // directly.
    viewHolder.cardView.setOnClickListener(v -> itemOnClickListener.onClick(user));
  }

  @Override
  public int getItemCount() {
    // Zero rows until a list has been set.
    return userList == null ? 0 : userList.size();
  }

  public interface ItemOnClickListener {
    void onClick(User user);
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    MaterialCardView cardView;
    TextView nameLabel;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      cardView = itemView.findViewById(R.id.card_view);
      nameLabel = itemView.findViewById(R.id.name_label);
    }
  }
}
