/*
 * Shows every writer type as a row with a check mark and lets the user toggle any number of them.
 * The selection is a set of one-based type numbers shared with the caller. setSelectedWriterTypes
 * hands the set in, each click adds or removes a number in it directly, and
 * getSelectedWriterTypeList returns the same set. The set must be supplied before any row is
 * bound.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.type.WriterType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WriterTypesAdapter extends RecyclerView.Adapter<WriterTypesAdapter.ViewHolder> {

  /**
   * Starts empty so the adapter shows no rows until the full list is set.
   */
  private List<WriterType> allWriterTypeList = new ArrayList<>();
  /**
   * Stores position plus one, so the third row is stored as 3. It is the caller's set itself, so
   * each toggle shows up there at once.
   */
  private Set<Integer> selectedWriterTypeList;
  private Context context;

  public WriterTypesAdapter(Context context) {
    this.context = context;
  }

  public void setSelectedWriterTypes(Set<Integer> selectedWriterTypeList) {
    this.selectedWriterTypeList = selectedWriterTypeList;
  }

  public Set<Integer> getSelectedWriterTypeList() {
    return selectedWriterTypeList;
  }

  public void setAllWriterTypeList(List<WriterType> allWriterTypeList) {
    this.allWriterTypeList = allWriterTypeList;
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_type, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    WriterType writerType = allWriterTypeList.get(i);
    viewHolder.typeValueTextView.setText(writerType.getValue());
    // Row i stands for type number i + 1, so position 0 is checked when the set contains 1.
    if (selectedWriterTypeList.contains(i + 1)) {
      viewHolder.typeCheckedImageView.setVisibility(View.VISIBLE);
    } else {
      viewHolder.typeCheckedImageView.setVisibility(View.INVISIBLE);
    }
    viewHolder.typeItemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The visible mark decides whether a tap adds or removes. onBindViewHolder sets the mark
        // from the set, which keeps the two in step.
        if (viewHolder.typeCheckedImageView.getVisibility() == View.INVISIBLE) {
          viewHolder.typeCheckedImageView.setVisibility(View.VISIBLE);
          selectedWriterTypeList.add(i + 1);
        } else {
          viewHolder.typeCheckedImageView.setVisibility(View.INVISIBLE);
          // Set.remove takes an Object, so i + 1 is boxed and removed as a value, not as an index.
          selectedWriterTypeList.remove(i + 1);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return allWriterTypeList.size();
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    private View typeItemView;
    private TextView typeValueTextView;
    private ImageView typeCheckedImageView;

    ViewHolder(@NonNull View itemView) {
      super(itemView);
      typeItemView = itemView.findViewById(R.id.type_item);
      typeValueTextView = itemView.findViewById(R.id.type_value_text_view);
      typeCheckedImageView = itemView.findViewById(R.id.type_checked_image_view);
    }
  }
}
