/*
 * Shows a grid of photos for upload, each with a status overlay, plus an add tile that trails the
 * photos while the adapter is editable. Each bound PhotoItem supplies a path and a status.
 * onBindViewHolder loads the image through bindImage and then picks the overlay from the status.
 * bindImage turns the path into a URI: it uses a local file if one exists, otherwise a ZzvHolder
 * file or path when useLocalCache is set, and otherwise the raw path. Fresco then loads a small
 * thumbnail from that URI. Taps on a photo, its remove button, its resend area and the add tile
 * all reach one PhotoActionListener.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.ZzvHolder;

import java.io.File;
import java.util.List;

public class PhotoUploadAdapter extends RecyclerView.Adapter {

    /**
     * View types returned by getItemViewType: 1 is a photo cell and 2 is the add tile, and
     * onCreateViewHolder builds the matching holder for each.
     */
    private static final int TYPE_PHOTO_LOCAL = 1;
    private static final int TYPE_ADD_LOCAL = 2;

    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_ADD = 2;
    public static final int TYPE_RESERVED = 3;

    private Context context;
    private List<PhotoItem> photos;
    private PhotoActionListener listener;
    /**
     * editable controls the remove buttons and whether the add tile is counted and shown.
     * useLocalCache changes how bindImage resolves a path that is not an existing file.
     */
    private boolean editable = true;
    private boolean useLocalCache = false;

    /**
     * The photo count at which the add tile is hidden. The constructor keeps 9 unless it is given
     * a non-null value of zero or more.
     */
    private int maxCount = 9;

    public interface PhotoActionListener {
        void onPhotoClick(int pos);

        void onRemoveClick(int pos);

        void onResendClick(int position);

        void onAddClick();

        void onImageLoaded(String path);
    }

    /**
     * status drives the overlay in onBindViewHolder: 1 shows the error and resend area, 2 shows
     * sending, and any other value shows the plain state. Status 3 also makes bindImage report the
     * image once it is loaded.
     */
    public static class PhotoItem {
        public String path;
        public int status;
    }

    public PhotoUploadAdapter(Context context, List<PhotoItem> photos, boolean editable, boolean useLocalCache, Integer maxCount) {
        this.context = context;
        this.editable = editable;
        this.useLocalCache = useLocalCache;
        this.photos = photos;
        if (maxCount != null && maxCount >= 0) {
            this.maxCount = maxCount;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PHOTO_LOCAL) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_question_page_photo_upload_item, viewGroup, false);
            return new PhotoItemHolder(view);
        } else if (viewType == TYPE_ADD_LOCAL) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_question_page_photo_add_button, viewGroup, false);
            return new AddButtonHolder(view);
        } else
            return null;
    }

    public boolean isUseLocalCache() {
        return useLocalCache;
    }

    public void setListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With no photos, one cell remains: the add tile. It is counted even when not editable,
        // but then it is bound as GONE. Example: 3 photos give 4 cells when editable, with the
        // tile at position 3, and 3 cells when not editable.
        if (photos == null || photos.isEmpty())
            return 1;
        if (editable)
            return photos.size() + 1;
        else
            return photos.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Positions at or past the photo count are the add tile, and with the counts above that
        // can only be the last position.
        if (photos == null || photos.isEmpty())
            return TYPE_ADD_LOCAL;
        else if (position >= photos.size()) {
            return TYPE_ADD_LOCAL;
        } else
            return TYPE_PHOTO_LOCAL;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PhotoItemHolder) {
            PhotoItemHolder photoHolder = (PhotoItemHolder) viewHolder;
            // position is below photos.size() here, because getItemViewType makes photo cells only
            // for those positions.
            PhotoItem photo = photos.get(position);
            photoHolder.bindImage(photo.path, photo.status);
            // Remove visibility is set before the status switch so that the switch can override
            // it; showSending hides it again.
            if (editable)
                photoHolder.removeButton.setVisibility(View.VISIBLE);
            else
                photoHolder.removeButton.setVisibility(View.GONE);
            switch (photo.status) {
                // default shares case 0, so any status other than 1 or 2, including 3, shows the
                // plain state.
                default:
                case 0:
                    photoHolder.resetState();
                    break;
                case 1:
                    photoHolder.showError();
                    break;
                case 2:
                    photoHolder.showSending();
                    break;
            }
        } else if (viewHolder instanceof AddButtonHolder) {
            if (position == 0) {
                ((AddButtonHolder) viewHolder).addImageView.setImageResource(R.drawable.ic_question_page_photo_add);
            } else
                ((AddButtonHolder) viewHolder).addImageView.setImageResource(R.drawable.ic_question_page_photo_add);
            // Example: with maxCount 9 and 9 photos there are 10 cells, and the last one is GONE.
            // With maxCount 0 the tile never shows.
            if (editable)
                ((AddButtonHolder) viewHolder).itemView.setVisibility((photos == null ? 0 : photos.size()) < maxCount ? View.VISIBLE : View.GONE);
            else
                ((AddButtonHolder) viewHolder).itemView.setVisibility(View.GONE);
        }
    }

    public class PhotoItemHolder extends RecyclerView.ViewHolder {
        private ImageView removeButton;
        private SimpleDraweeView photoView;
        private FrameLayout resendContainer;
        private ProgressWheel progressWheel;
        private ImageView errorIcon;

        /**
         * One listener serves three views and dispatches by view id. The position comes from
         * getAdapterPosition, can be RecyclerView.NO_POSITION while the list is changing, and is
         * passed on unchanged.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                switch (v.getId()) {
                    default:
                        break;
                    case R.id.photoImageView:
                        if (listener != null) listener.onPhotoClick(position);
                        break;
                    case R.id.removeImageView:
                        if (listener != null) listener.onRemoveClick(position);
                        break;
                    case R.id.resendContainer:
                        if (listener != null) listener.onResendClick(position);
                        break;
                }
            }
        };

        public PhotoItemHolder(View itemView) {
            super(itemView);
            removeButton = (ImageView) itemView.findViewById(R.id.removeImageView);
            photoView = (SimpleDraweeView) itemView.findViewById(R.id.photoImageView);
            resendContainer = (FrameLayout) itemView.findViewById(R.id.resendContainer);
            progressWheel = (ProgressWheel) itemView.findViewById(R.id.msgSendProgressWheel);
            errorIcon = (ImageView) itemView.findViewById(R.id.msgSendError);

            photoView.setOnClickListener(clickListener);
            removeButton.setOnClickListener(clickListener);
            resendContainer.setOnClickListener(clickListener);
            // The overlays start hidden until the status switch in onBindViewHolder shows them.
            resendContainer.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);
            errorIcon.setVisibility(View.GONE);
        }

        /**
         * The remove button is only ever made visible here, never hidden, because onBindViewHolder
         * has already set it from editable.
         */
        public void resetState() {
            resendContainer.setVisibility(View.GONE);
            errorIcon.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);
            if (editable)
                removeButton.setVisibility(View.VISIBLE);
        }

        public void bindImage(String path, int status) {
            // An empty path leaves whatever image the recycled view last held.
            if (TextUtils.isEmpty(path) || photoView == null) {
                return;
            }
            File file = new File(path);
            Uri uri;
            if (file.exists()) {
                uri = Uri.fromFile(file);
            } else if (useLocalCache) {
                // Tries a ZzvHolder temporary file first, then falls back to a path from
                // ZzvHolder.getIndex().
                file = ZzvHolder.getTempZzFile(path);
                if (file != null && file.exists()) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = Uri.parse(ZzvHolder.getIndex().getPlayablePath(path));
                }
            } else {
                uri = Uri.parse(path);
            }

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(64, 64))
                    .setAutoRotateEnabled(true)
                    .build();
            // This local listener shadows the adapter field, which is why the callback reaches the
            // field through PhotoUploadAdapter.this. path and status are captured from this bind
            // call.
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable anim) {
                    // A null imageInfo means there is no image to report, so onImageLoaded is
                    // skipped.
                    if (imageInfo == null) {
                        return;
                    }
                    if (status == 3 && PhotoUploadAdapter.this.listener != null)
                        PhotoUploadAdapter.this.listener.onImageLoaded(path);
                }
            };

            // A new hierarchy is built on every bind: it center-crops the image and shows the
            // failure drawable when loading fails.
            GenericDraweeHierarchy garbageImageHierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail))
                    .build();
            photoView.setHierarchy(garbageImageHierarchy);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setImageRequest(imageRequest).build();
            photoView.setController(controller);
        }

        public void showError() {
            resendContainer.setVisibility(View.VISIBLE);
            errorIcon.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.GONE);

            if (editable)
                removeButton.setVisibility(View.VISIBLE);
            // Enabled so that a tap reaches onResendClick; showSending disables it, so resend
            // cannot fire while sending.
            resendContainer.setEnabled(true);
        }

        public void showSending() {
            resendContainer.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
            errorIcon.setVisibility(View.GONE);
            resendContainer.setEnabled(false);
            removeButton.setVisibility(View.GONE);
        }
    }

    private class AddButtonHolder extends RecyclerView.ViewHolder {
        ImageView addImageView;

        public AddButtonHolder(View itemView) {
            super(itemView);
            addImageView = (ImageView) itemView.findViewById(R.id.takePhotoImageView);
            // The whole tile is clickable, and onAddClick is called without a position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAddClick();
                }
            });
        }
    }

}
