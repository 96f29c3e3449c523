/*
 * Builds a PhotoAdapter for question index 3 with two small bitmaps. Without a click listener,
 * only the photos are shown and their remove button is hidden. Setting a listener adds an add slot
 * after the photos, and the remove, photo and add views then hand the listener tags built from the
 * action, the question index and the position. A null photo list leaves only the add slot.
 */
package com.bradedex.xz_cidao.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The photo strip of an older-format photo question (job 10.4). */
@RunWith(RobolectricTestRunner.class)
public class PhotoAdapterTest {

    /**
     * Each bitmap is 4x4 ARGB, and its pixels play no part in the checks.
     */
    private static ArrayList<Bitmap> photos(int n) {
        ArrayList<Bitmap> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return list;
    }

    /**
     * Creates a holder for the position's view type under a throwaway FrameLayout parent and binds
     * it, as a RecyclerView would.
     */
    private static RecyclerView.ViewHolder bind(PhotoAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void withoutListenerReadOnlyWithListenerAddSlotAndTaggedClicks() {
        Context context = RuntimeEnvironment.getApplication();
        PhotoAdapter adapter = new PhotoAdapter(context);
        adapter.setQuestionIndex(3);
        adapter.setPhotos(photos(2));

        // Read-only: no add slot, and the remove button is hidden.
        assertEquals(2, adapter.getItemCount());
        assertEquals(View.GONE, bind(adapter, 1).itemView.findViewById(R.id.removeImageView).getVisibility());

        final ArrayList<String> clicked = new ArrayList<>();
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add((String) v.getTag());
            }
        });
        // Setting the listener alone raises the count from 2 to 3.
        assertEquals(3, adapter.getItemCount());
        RecyclerView.ViewHolder photo = bind(adapter, 1);
        photo.itemView.findViewById(R.id.removeImageView).performClick();
        photo.itemView.findViewById(R.id.photoImageView).performClick();
        bind(adapter, 2).itemView.performClick();
        // At position 1 of question 3 the tags read "removePhoto-3-1" and "seePhoto-3-1"; the add
        // slot at position 2 carries only the question index.
        assertEquals("[removePhoto-3-1, seePhoto-3-1, addPhotoButton-3]", clicked.toString());

        // No photo list: only the add button.
        adapter.setPhotos(null);
        // The listener is still set, so no photos still leaves the add slot: a count of 0 + 1.
        assertEquals(1, adapter.getItemCount());
    }
}
