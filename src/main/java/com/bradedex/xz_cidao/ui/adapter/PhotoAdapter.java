/*
 * Shows a question's photos in a RecyclerView, followed by an add button when a click listener is
 * set. Callers supply the photos, the question index and the listener. getItemCount and
 * getItemViewType decide how many cells there are and which kind each one is. onBindViewHolder
 * tags every clickable view with its action, question index and position, so one shared listener
 * can tell the clicks apart. Without a listener the list is read-only, with no add cell and no
 * remove buttons.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter {
    /**
     * The two cell kinds: photos fill positions below photos.size(), and the add button takes the
     * position after them.
     */
    private static final int VIEW_TYPE_PHOTO = 1;
    private static final int VIEW_TYPE_ADD = 2;
    private Context context;
    private View.OnClickListener clickListener;

    private int questionIndex;

    public PhotoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PHOTO) {
            return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_photo, parent, false));
        } else if (viewType == VIEW_TYPE_ADD) {
            return new AddButtonViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_add_button, parent, false));
        }
        return null;
    }

    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    private ArrayList<Bitmap> photos;

    /**
     * Keeps the caller's list by reference and does not refresh the view, so the caller must
     * notify the adapter after changing it.
     */
    public void setPhotos(ArrayList<Bitmap> photos) {
        this.photos = photos;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    @Override
    public int getItemCount() {
        // With no photos list there is a single add cell, even when no listener is set.
        if (photos == null) {
            return 1;
        }
        // The extra cell is the trailing add button, e.g. 3 photos give 4 items; without a
        // listener only the 3 photos are shown.
        if(clickListener != null){
            return photos.size() + 1;
        }
        return photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (photos == null) {
            return VIEW_TYPE_ADD;
        } else if (position < photos.size()) {
            return VIEW_TYPE_PHOTO;
        } else {
            return VIEW_TYPE_ADD;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            photoHolder.photoView.setImageBitmap(photos.get(position));
            // The tag reads like "seePhoto-2-0" for the first photo of question 2, so the shared
            // listener can split out action, question and position.
            photoHolder.photoView.setTag("seePhoto-" + questionIndex + "-" + position);
            photoHolder.photoView.setOnClickListener(clickListener);

            photoHolder.removeButton.setTag("removePhoto-" + questionIndex + "-" + position);
            photoHolder.removeButton.setOnClickListener(clickListener);

            // Remove buttons show only when a listener exists, which is the same condition that
            // adds the add cell.
            if(clickListener != null)
                photoHolder.removeButton.setVisibility(View.VISIBLE);
            else
                photoHolder.removeButton.setVisibility(View.GONE);
        } else if (holder instanceof AddButtonViewHolder) {
            ((AddButtonViewHolder) holder).itemView.setTag("addPhotoButton-" + questionIndex);
            ((AddButtonViewHolder) holder).itemView.setOnClickListener(clickListener);
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView removeButton;
        private ImageView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            removeButton = (ImageView) itemView.findViewById(R.id.removeImageView);
            photoView = (ImageView) itemView.findViewById(R.id.photoImageView);
        }
    }

    private class AddButtonViewHolder extends RecyclerView.ViewHolder {

        public AddButtonViewHolder(View itemView) {
            super(itemView);
        }
    }
}
