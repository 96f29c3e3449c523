/*
 * Shows a challenge's options as toggle buttons in a two-column grid and records the user's picks
 * in the fragment's selection state. The adapter reads the bound model's option list, so bind()
 * must have run and the model must have built its options before the view is created. Each user
 * toggle updates the state at that item's position and asks the model to check it. Once the result
 * is non-negative, the fragment reports the finish to its host. reset() clears the state and
 * redraws the grid after a short delay.
 */
package com.bradedex.zzhanzi.presentation.challenge.select;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.StrokerUtil.HanziBean;
import com.bradedex.xz_cidao.ui.widget.StrokerUtil.HanziWriterView;
import com.bradedex.zzhanzi.R;
import com.bradedex.zzhanzi.presentation.challenge.BaseChallengeFragment;
import com.bradedex.zzhanzi.presentation.misc.widget.SelectButton;
import com.bradedex.zzhanzi.presentation.misc.widget.decoration.GridEdgeSpacingDecoration;

import core.hanzi.data.asset.loader.HanziAssetLoader;

/**
 * A simple challenge identifyChallenge for selecting correct shape of hanzi
 */
public class ChallengeSelectFragment extends BaseChallengeFragment<ChallengeModel, SelectChallengeState> {

    private static final int SPAN_COUNT = 2;

    private RecyclerView recyclerView;

    private ChallengeAdapter adapter;

    public ChallengeSelectFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this identifyChallenge.
     *
     * @return A new instance of identifyChallenge ChallengeSelectFragment.
     */
    public static ChallengeSelectFragment newInstance() {
        return new ChallengeSelectFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(getContext(), SPAN_COUNT);
        recyclerView.setLayoutManager(manager);
        GridEdgeSpacingDecoration decoration = new GridEdgeSpacingDecoration(SPAN_COUNT, AppUtils.dpToPx(getContext(), 8.0F), false);
        recyclerView.addItemDecoration(decoration);

        // The adapter keeps this model reference, so a later bind() with another challenge is not
        // shown until a new adapter is set.
        adapter = new ChallengeAdapter(getChallenge());
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void reset() {
        super.reset();

        // 重新刷新一次
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 250);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Requests a garbage collection once the fragment is destroyed; the runtime may ignore the
        // request.
        System.gc();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_challenge_select;
    }

    @NonNull
    @Override
    protected SelectChallengeState createState() {
        // This state holds the user's picks and is separate from the model's own answer state.
        return new SelectChallengeState();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Adapters

    public class ChallengeAdapter extends RecyclerView.Adapter<ChallengeAdapter.SelectViewHolder> {

        /**
         * The view type follows each option's isHanzi flag: hanzi drawn from stroke data, or a
         * loaded image.
         */
        private static final int VIEW_TYPE_HANZI = 0;
        private static final int VIEW_TYPE_IMAGE = 1;

        private final ChallengeModel challenge;

        public ChallengeAdapter(ChallengeModel challenge) {
            this.challenge = challenge;
        }

        class SelectViewHolder extends RecyclerView.ViewHolder {

            SelectButton selectButton;

            SelectViewHolder(View view) {
                super(view);
                // Holders are never recycled, so each holder stays with one position, along with
                // any visibility set on it.
                setIsRecyclable(false);

                selectButton = (SelectButton) view.findViewById(R.id.selectButton);
                selectButton.setOnCheckedListener(new SelectButton.OnCheckedListener() {
                    @Override
                    public void onCheckedChanged(SelectButton selectButton, boolean checked, boolean fromUser) {
                        // Programmatic changes, such as locking the target as checked during
                        // binding, are ignored so that they never enter the state.
                        if (!fromUser) {
                            return;
                        }

                        // The adapter position equals the option index, which matches the model's
                        // answer indices: the target is at 0 and candidates start at 1.
                        getState().setSelected(getAdapterPosition(), checked);
                        // Finishes on 0 (exact match) and on 1 (a wrong pick). A result of -1
                        // keeps the round open until every answer is picked. Any non-negative
                        // result from the base check also finishes.
                        if (getChallenge().check(getState()) >= 0) {
                            // 答案确定后自动提交，不需要手动点继续
                            notifyFinished();
                        }
                    }
                });
            }

        }

        class HanziViewHolder extends SelectViewHolder {

            HanziWriterView hanziView;

            HanziViewHolder(View view) {
                super(view);
                hanziView = (HanziWriterView) view.findViewById(R.id.hanziView);
            }
        }

        class ImageViewHolder extends SelectViewHolder {

            ImageView imageView;

            ImageViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.hanziImageView);
            }
        }

        @Override
        public SelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            SelectViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_HANZI) {
                view = inflater.inflate(R.layout.item_challenge_select_hanzi, parent, false);
                holder = new HanziViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.item_challenge_select_image, parent, false);
                holder = new ImageViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final SelectViewHolder holder, int position) {

            final ChallengeModel.ChallengeOption option = challenge.getOptions().get(position);
            if (getItemViewType(position) == VIEW_TYPE_HANZI) {
                // Looks up stroke data for the option's character and draws it in black.
                HanziBean hanziJson = HanziBean.fromJson(
                        HanziAssetLoader.getInstance().getStrokeJson(String.valueOf(option.getText())));
                HanziViewHolder hanziHolder = (HanziViewHolder) holder;
                hanziHolder.hanziView.setNormalColor(Color.BLACK);
                hanziHolder.hanziView.setHanziBean(hanziJson);
            } else {
                // For image options the text names an asset; a null bitmap leaves the image view
                // unchanged.
                HanziAssetLoader.getInstance().loadImage(option.getText(), new HanziAssetLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            ImageViewHolder imageHolder = ((ImageViewHolder) holder);
                            imageHolder.imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }

            if (option.isTarget()) {
                // 1. 如果是被选对象，那么就锁定选择
                holder.selectButton.setChecked(true);
                holder.selectButton.setEnabled(false);

            } else {
                holder.selectButton.setEnabled(true);
                // 2. 隐藏没有被选中的其他对象
                if (isHideUnselected() &&
                        !challenge.getChecker().getSelected().contains(position)) {
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // getItemCount() and binding read the model's option list directly, so it must already
            // be built.
            return challenge.getOptions().size();
        }

        @Override
        public int getItemViewType(int position) {
            ChallengeModel.ChallengeOption option = challenge.getOptions().get(position);
            if (option.isHanzi()) {
                return VIEW_TYPE_HANZI;
            } else {
                return VIEW_TYPE_IMAGE;
            }
        }
    }

}
