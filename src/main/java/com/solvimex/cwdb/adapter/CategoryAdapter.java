/*
 * Shows three fixed category cards, each with a title and up to three cover images. The
 * constructor builds the categories once, with ids 1 to 3, labels taken from string resources and
 * empty covers. The caller later fills in covers through setCategory1, setCategory2 and
 * setCategory3, which update the same objects in place and then rebind. A tap on a card hands its
 * Category to the listener.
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
import com.solvimex.cwdb.entity.category.Category;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private Context context;

    private ItemOnClickListener itemOnClickListener;
    private List<Category> categoryList;

    /**
     * Kept as fields so that the setters can update each category after the list is built; the
     * list holds these same three objects.
     */
    private Category category1;
    private Category category2;
    private Category category3;

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    public CategoryAdapter(Context context) {
        this.context = context;
        initCategoryList();
    }

    /**
     * Arrays.asList gives a fixed-size list, so the adapter always has exactly three items.
     */
    private void initCategoryList() {
        this.category1 = new Category(1, context.getResources().getString(R.string.favorite_writers), "", "", "");
        this.category2 = new Category(2, context.getResources().getString(R.string.favorite_books), "", "", "");
        this.category3 = new Category(3, context.getResources().getString(R.string.my_reviews), "", "", "");
        this.categoryList = Arrays.asList(category1, category2, category3);
        notifyDataSetChanged();
    }

    /**
     * data needs at least three entries, since indexes 0, 1 and 2 become covers 1, 2 and 3; a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setCategory1(String[] data) {
        this.category1.updateImages(data[0], data[1], data[2]);
        notifyDataSetChanged();
    }

    public void setCategory2(String[] data) {
        this.category2.updateImages(data[0], data[1], data[2]);
        notifyDataSetChanged();
    }

    public void setCategory3(String[] data) {
        this.category3.updateImages(data[0], data[1], data[2]);
        notifyDataSetChanged();
    }

    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryAdapter.ViewHolder holder, int position) {
        Category category = categoryList.get(position);
        holder.titleLabel.setText(category.getLabel());
        // The listener field is read at tap time and must be set by then.
        holder.cardView.setOnClickListener((v) -> {
            itemOnClickListener.onClick(category);
        });

        // Shared by the three cover blocks below, each of which assigns it before use.
        Uri coverUri;
        String coverImage1 = category.getCoverImage1();
        // Each cover slot follows one rule. A null or empty path cancels any pending load on that
        // reused image view and shows the empty cover. A path starting with "http" loads as it is,
        // and anything else is appended to the server base URL. Unlike in the book list, no
        // placeholder is shown while an image loads.
        if (coverImage1 == null || coverImage1.equals("")){
            Picasso.get().cancelRequest(holder.coverImageView1);
            holder.coverImageView1.setImageResource(R.drawable.empty_cover_2to3);
        } else {
            if (coverImage1.startsWith("http")){
                coverUri = Uri.parse(coverImage1);
            } else {
                coverUri = Uri.parse("http://books.example/" + coverImage1);
            }
            Picasso.get()
                    .load(coverUri)
                    .error(R.drawable.empty_cover_2to3)
                    .into(holder.coverImageView1);
        }

        // Same rule as the first slot, applied to the second cover.
        String coverImage2 = category.getCoverImage2();
        if (coverImage2 == null || coverImage2.equals("")){
            Picasso.get().cancelRequest(holder.coverImageView2);
            holder.coverImageView2.setImageResource(R.drawable.empty_cover_2to3);
        } else {
            if (coverImage2.startsWith("http")){
                coverUri = Uri.parse(coverImage2);
            } else {
                coverUri = Uri.parse("http://books.example/" + coverImage2);
            }
            Picasso.get()
                    .load(coverUri)
                    .error(R.drawable.empty_cover_2to3)
                    .into(holder.coverImageView2);
        }

        // Same rule again, applied to the third cover.
        String coverImage3 = category.getCoverImage3();
        if (coverImage3 == null || coverImage3.equals("")){
            Picasso.get().cancelRequest(holder.coverImageView3);
            holder.coverImageView3.setImageResource(R.drawable.empty_cover_2to3);
        } else {
            if (coverImage3.startsWith("http")){
                coverUri = Uri.parse(coverImage3);
            } else {
                coverUri = Uri.parse("http://books.example/" + coverImage3);
            }
            Picasso.get()
                    .load(coverUri)
                    .error(R.drawable.empty_cover_2to3)
                    .into(holder.coverImageView3);
        }
    }

    @Override
    public int getItemCount() {
        return categoryList == null ? 0 : categoryList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        ImageView coverImageView1;
        ImageView coverImageView2;
        ImageView coverImageView3;
        TextView titleLabel;

        public ViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            coverImageView1 = view.findViewById(R.id.cover_image_view_1);
            coverImageView2 = view.findViewById(R.id.cover_image_view_2);
            coverImageView3 = view.findViewById(R.id.cover_image_view_3);
            titleLabel = view.findViewById(R.id.title_label);
        }
    }

    public interface ItemOnClickListener {
        void onClick(Category category);
    }
}
