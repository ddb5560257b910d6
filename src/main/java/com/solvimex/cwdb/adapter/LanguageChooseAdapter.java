/*
 * Shows a single-choice list of languages, each with an icon looked up by resource name, a label
 * and a check mark. checkedPosition holds the selected index and is shared by every holder: bind
 * shows the mark only on that row, a click moves the index and rebinds the previously checked row,
 * and getSelected reads the index back. Callers fill the list with setLanguageList and may
 * preselect a row with setCheckedPosition before the rows are bound.
 */
package com.solvimex.cwdb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.language.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageChooseAdapter extends RecyclerView.Adapter<LanguageChooseAdapter.ViewHolder> {

  private Context context;
  /**
   * Starts empty rather than null, so getItemCount works before any list is set.
   */
  private List<Language> languageList = new ArrayList<>();

  /**
   * Index of the selected row, starting at the first row; -1 means nothing is selected.
   */
  private int checkedPosition = 0;

  public LanguageChooseAdapter(Context context) {
    this.context = context;
  }

  public void setCheckedPosition(int position) {
    // Only stores the index and rebinds no rows, so the change shows on the next bind.
    checkedPosition = position;
  }

  public void setLanguageList(List<Language> languageList) {
    this.languageList = languageList;
    this.notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view =
            LayoutInflater.from(context).inflate(R.layout.item_language_option, viewGroup, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
    viewHolder.bind(languageList.get(i));
  }

  @Override
  public int getItemCount() {
    return languageList.size();
  }

  public Language getSelected() {
    // Returns null when nothing is selected; otherwise the index must lie within the current list.
    if (checkedPosition != -1) {
      return languageList.get(checkedPosition);
    }
    return null;
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    private ImageView langIcon;
    private TextView langLabel;
    private ImageView langChecked;

    ViewHolder(@NonNull View itemView) {
      super(itemView);
      langIcon = itemView.findViewById(R.id.lang_icon);
      langLabel = itemView.findViewById(R.id.lang_label);
      langChecked = itemView.findViewById(R.id.lang_checked);
    }

    void bind(Language language) {
      // Resolves the drawable by the name the Language gives, inside this app's package.
      int langIconResId = context.getResources().getIdentifier(language.getLangIconResName(),
              "drawable",
              context.getPackageName());
      Drawable langIconDrawable = context.getResources().getDrawable(langIconResId);
      langIcon.setImageDrawable(langIconDrawable);
      langLabel.setText(language.getLangName());
      if (checkedPosition == -1) {
        langChecked.setVisibility(View.GONE);
      } else {
        if (checkedPosition == getAdapterPosition()) {
          langChecked.setVisibility(View.VISIBLE);
        } else {
          langChecked.setVisibility(View.GONE);
        }
      }

      itemView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The tapped row shows its mark at once. notifyItemChanged only schedules a rebind of
          // the old row, and by the time that runs checkedPosition holds the new index, so the old
          // row hides its mark. Tapping the row that is already checked changes nothing.
          langChecked.setVisibility(View.VISIBLE);
          if (checkedPosition != getAdapterPosition()) {
            notifyItemChanged(checkedPosition);
            checkedPosition = getAdapterPosition();
          }
        }
      });
    }
  }
}
