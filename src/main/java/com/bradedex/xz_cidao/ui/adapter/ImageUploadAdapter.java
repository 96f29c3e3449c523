/*
 * Shows a list of photos in a RecyclerView, each with an upload-state overlay, and passes taps on
 * them to a PhotoActionListener. onCreateViewHolder builds a PhotoHolder for every position, and
 * onBindViewHolder first loads the image through bind and then sets the overlay from the item's
 * status. bind picks an image source: the local file, then a cached copy when useLocalCache is on,
 * else the path read as an address. It loads that source through Fresco at about 64x64. A failed
 * load marks the item FAILED, and a finished load of a DONE item reports its path to the listener.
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

public class ImageUploadAdapter extends RecyclerView.Adapter {

    /**
     * Values for PhotoItem.status. Bind shows progress for UPLOADING, the error/resend overlay for
     * FAILED, and clears the overlay for any other value.
     */
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_UPLOADING = 2;
    public static final int STATUS_DONE = 3;
    public static final int STATUS_FAILED = 4;

    /**
     * Optional; every callback checks it for null, so taps are ignored until setListener is
     * called.
     */
    private PhotoActionListener listener;

    private Context context;
    /**
     * The caller's list is held by reference, and click positions and bind positions index
     * straight into it.
     */
    private List<PhotoItem> items;
    private static final int VIEW_TYPE_PHOTO = 1;
    private boolean showRemove = true;
    /**
     * When true, a path with no local file is looked up through ZzvHolder before being used as an
     * address.
     */
    private boolean useLocalCache = false;

    public ImageUploadAdapter(Context context, List<PhotoItem> items, boolean showRemove, boolean useLocalCache) {
        super();
        this.context = context;
        this.showRemove = showRemove;
        this.useLocalCache = useLocalCache;
        this.items = items;
    }


    public boolean isUseLocalCache() {
        return useLocalCache;
    }

    public void setListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The list must not be null; an empty list shows no rows.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the photo layout, so onCreateViewHolder always takes the
        // VIEW_TYPE_PHOTO branch.
        return VIEW_TYPE_PHOTO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_PHOTO:
                return new PhotoHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_ask_question_upload_item, parent, false));
        }

        return null;
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoHolder) {
            PhotoHolder photoHolder = (PhotoHolder) holder;
            // The image is bound before the status switch, so the overlay is applied on top of the
            // freshly requested image.
            PhotoItem item = this.items.get(position);
            photoHolder.bind(item);
            // The remove button's visibility is set before the status switch because showSending
            // hides it again; resetState and showSendError only ever show it, never hide it.
            if (this.showRemove) {
                photoHolder.removeButton.setVisibility(View.VISIBLE);
            } else {
                photoHolder.removeButton.setVisibility(View.GONE);
            }

            // For example, an UPLOADING item gets the progress wheel, a disabled resend area and
            // no remove button. LOADED, DONE and DEFAULT items all fall to resetState and show no
            // overlay.
            switch (item.status) {
                case STATUS_UPLOADING:
                    photoHolder.showSending();
                    break;
                case STATUS_FAILED:
                    photoHolder.showSendError();

                    break;
                default:
                    photoHolder.resetState();
                    break;
            }

        } else if (holder instanceof AddPhotoHolder){
            // The first position gets the camera icon and every later one the add icon.
            if (position == 0) {
                ((AddPhotoHolder) holder).cameraIcon.setImageResource(R.drawable.ic_camera_white);
            } else {
                ((AddPhotoHolder) holder).cameraIcon.setImageResource(R.drawable.ic_add_white);
            }
        }
    }


    /**
     * Holds the views of one photo row; the three clickable views share one listener that
     * dispatches on the view id.
     */
    public class PhotoHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photoView;
        private ImageView removeButton;

        private FrameLayout resendContainer;
        private ProgressWheel progressWheel;
        private ImageView errorIcon;

        public PhotoHolder(View itemView) {
            super(itemView);

            this.removeButton = itemView.findViewById(R.id.removeImageView);
            this.photoView = itemView.findViewById(R.id.photoImageView);
            this.resendContainer = itemView.findViewById(R.id.resendContainer);
            this.progressWheel = itemView.findViewById(R.id.msgSendProgressWheel);
            this.errorIcon = itemView.findViewById(R.id.msgSendError);

            photoView.setOnClickListener(clickListener);
            removeButton.setOnClickListener(clickListener);
            resendContainer.setOnClickListener(clickListener);


            // Overlays start hidden and stay so until onBindViewHolder applies the item's status.
            resendContainer.setVisibility(View.GONE);
            this.progressWheel.setVisibility(View.GONE);
            this.errorIcon.setVisibility(View.GONE);
        }


        public void resetState() {
            this.resendContainer.setVisibility(View.GONE);
            this.errorIcon.setVisibility(View.GONE);
            this.progressWheel.setVisibility(View.GONE);
            if (showRemove) {
                this.removeButton.setVisibility(View.VISIBLE);
            }
        }

        public void bind(final PhotoItem item) {
            // With an empty path, no request is made and the view keeps whatever controller it
            // already had.
            if (!TextUtils.isEmpty(item.path) && photoView != null) {

                File image = new File(item.path);


                // Prefer the local file, then the cached copy, else the remote address
                Uri uri = null;
                if (image.exists()) {
                    uri = Uri.fromFile(image);
                } else {
                    if (useLocalCache) {
                        // May return null, which the next check treats the same as a file that
                        // does not exist.
                        image = ZzvHolder.getTempZzFile(item.path);
                        if (image != null && image.exists()) {
                            uri = Uri.fromFile(image);
                        } else {
                            // When neither the local file nor the cached file exists, ZzvHolder's
                            // index turns the path into the address to load.
                            uri = Uri.parse(ZzvHolder.getIndex().getPlayablePath(item.path));
                        }
                    } else {
                        // Without the cache, the path string is parsed as a URI as it stands, for
                        // example a remote address.
                        uri = Uri.parse(item.path);
                    }
                }

                // The decode is downsampled toward 64x64, and rotation follows the image's EXIF
                // orientation.
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setAutoRotateEnabled(true)
                        .setResizeOptions(new ResizeOptions(64, 64))
                        .build();

                BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                        // With no image info there is nothing to report, so the listener is not
                        // called.
                        if (imageInfo == null) {
                            return;
                        }

                        // Only items already marked DONE report a load, and they report their path
                        // rather than their position.
                        if (item.status == STATUS_DONE && ImageUploadAdapter.this.listener != null) {
                            ImageUploadAdapter.this.listener.onPhotoLoaded(item.path);
                        }
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        // No refresh is requested here. FAILED takes effect at the next bind,
                        // where it shows the error/resend overlay.
                        item.status = STATUS_FAILED;
                    }
                };

                // Each bind builds a fresh hierarchy that center-crops the image and shows the
                // failure drawable when loading fails.
                GenericDraweeHierarchyBuilder builder =
                        new GenericDraweeHierarchyBuilder(context.getResources());
                GenericDraweeHierarchy hierarchy = builder
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                        .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail))
                        .build();
                photoView.setHierarchy(hierarchy);

                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setImageRequest(imageRequest)
                        .build();

                // Setting a new controller replaces any request this view had from an earlier
                // bind.
                photoView.setController(controller);
            }
        }

        public void showSendError() {
            this.resendContainer.setVisibility(View.VISIBLE);
            this.errorIcon.setVisibility(View.VISIBLE);
            this.progressWheel.setVisibility(View.GONE);
            if (showRemove) {
                this.removeButton.setVisibility(View.VISIBLE);
            }
            // Enabled so that a tap on the overlay reaches onResendClick.
            this.resendContainer.setEnabled(true);
        }

        public void showSending() {
            this.resendContainer.setVisibility(View.VISIBLE);
            this.progressWheel.setVisibility(View.VISIBLE);
            this.errorIcon.setVisibility(View.GONE);
            // While disabled, the overlay does not deliver clicks, so no resend can start during
            // an upload.
            this.resendContainer.setEnabled(false);
            this.removeButton.setVisibility(View.GONE);
        }


        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is passed on unchecked, including RecyclerView.NO_POSITION when the
                // row is no longer in the adapter.
                int index = getAdapterPosition();

                switch (v.getId()) {
                    case R.id.photoImageView:
                        if (listener != null) {
                            listener.onPhotoClick(index);
                        }
                        break;
                    case R.id.removeImageView:
                        if (listener != null) {
                            listener.onRemoveClick(index);
                        }
                        break;
                    case R.id.resendContainer:
                        if (listener != null) {
                            listener.onResendClick(index);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private class AddPhotoHolder extends RecyclerView.ViewHolder {
        ImageView cameraIcon;

        public AddPhotoHolder(View itemView) {
            super(itemView);

            this.cameraIcon = itemView.findViewById(R.id.takePhotoImageView);

            // A tap anywhere on this row asks the listener to add a photo; there is no position
            // argument.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        }
    }

    /**
     * Mutable per-photo state; status is written by the caller and also set to FAILED by bind's
     * load-failure callback.
     */
    public static class PhotoItem {
        public String path;
        public String remark = "";
        public int status = STATUS_DEFAULT;
    }

    /**
     * Position arguments are adapter positions taken when the tap happens.
     */
    public interface PhotoActionListener {
        void onPhotoClick(int position);
        void onAddClick();
        void onRemoveClick(int position);
        void onResendClick(int position);
        void onPhotoLoaded(String path);
    }
}
