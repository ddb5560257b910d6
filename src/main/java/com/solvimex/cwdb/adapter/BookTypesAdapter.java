/*
 * Lists every book type as a row with a check mark and lets the user toggle types on and off. The
 * selection is a set of type numbers handed in by the caller through setSelectedBookTypes. Taps
 * add numbers to that same set or remove them from it, so the caller sees the changes through its
 * own reference or through getSelectedBookTypeList.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.type.BookType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BookTypesAdapter extends RecyclerView.Adapter<BookTypesAdapter.ViewHolder> {

    private Context context;

    /**
     * Holds 1-based type numbers; it must be set before the first bind, since onBindViewHolder
     * reads it directly.
     */
    private Set<Integer> selectedBookTypeList;
    /**
     * Starts empty, so getItemCount returns 0 before any data arrives.
     */
    private List<BookType> allBookTypeList = new ArrayList<>();

    public BookTypesAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedBookTypes(Set<Integer> data) {
        this.selectedBookTypeList = data;
    }

    public Set<Integer> getSelectedBookTypeList() {
        return this.selectedBookTypeList;
    }

    /**
     * Replaces the list and rebinds every row; the selection set is left as it is.
     */
    public void setAllBookTypeList(List<BookType> data) {
        this.allBookTypeList = data;
        notifyDataSetChanged();
    }

    @Override
    public BookTypesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookTypesAdapter.ViewHolder holder, int position) {
        BookType type = allBookTypeList.get(position);
        holder.typeValueTextView.setText(type.getValue());
        // Type numbers are the 1-based list positions.
        if (selectedBookTypeList.contains(position + 1)) {
            holder.typeCheckedImageView.setVisibility(View.VISIBLE);
        } else {
            holder.typeCheckedImageView.setVisibility(View.INVISIBLE);
        }
        holder.typeItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's visibility stands for the current state. For the third row (position
                // 2), a tap while the mark is hidden shows it and adds 3 to the set; a tap while
                // it is shown hides it and removes 3.
                if (holder.typeCheckedImageView.getVisibility() == View.INVISIBLE) {
                    holder.typeCheckedImageView.setVisibility(View.VISIBLE);
                    selectedBookTypeList.add(position + 1);
                } else {
                    holder.typeCheckedImageView.setVisibility(View.INVISIBLE);
                    // Set has no remove(int), so the boxed Integer is passed and the value is
                    // removed, not an index.
                    selectedBookTypeList.remove(position + 1);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return allBookTypeList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private View typeItemView;
        private TextView typeValueTextView;
        private ImageView typeCheckedImageView;

        ViewHolder(View itemView) {
            super(itemView);
            this.typeItemView = itemView.findViewById(R.id.type_item);
            this.typeValueTextView = itemView.findViewById(R.id.type_value_text_view);
            this.typeCheckedImageView = itemView.findViewById(R.id.type_checked_image_view);
        }
    }
}
