/*
 * Shows a list of quest subjects as cards, each with a label that reflects whether
 * SyncManagerHolder reports the quest as completed, active or neither. A tap on a card's
 * background reports the card's adapter position to a single SubjectClickListener. setSubjects()
 * only stores the list, so the caller must notify the adapter for a new list to appear.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.SyncManagerHolder;
import com.bradedex.xz_cidao.module.QuestSyncClient;

import java.util.List;

public class SubjectAdapter extends RecyclerView.Adapter{
    /**
     * Null until setSubjects() is called; getItemCount() then returns 0, so no binding happens.
     */
    private List<QuestSyncClient.QuestInfo> subjects;
    private SubjectClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cardView = inflater.inflate(R.layout.item_subject_card, parent, false);
        return new SubjectViewHolder(cardView);
    }

    public void setSubjects(List<QuestSyncClient.QuestInfo> subjects) {
        this.subjects = subjects;
    }

    /**
     * May stay null; taps are then ignored.
     */
    public void setClickListener(SubjectClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        if (subjects != null)
            return subjects.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SubjectViewHolder subjectViewHolder = (SubjectViewHolder)holder;
        subjectViewHolder.bindSubject(position);
    }

    public interface SubjectClickListener {
        void onSubjectClick(int subjectIndex);
    }

    private class SubjectViewHolder extends RecyclerView.ViewHolder {
        ImageView background;
        ViewGroup labelContainer;
        TextView labelText;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        /**
         * Completed quests show their title in the label, quests in the active list show an empty
         * label, and all others hide the label; completion is checked first, so a quest that is
         * both completed and active shows its title.
         */
        private void bindSubject(int position) {
            // A stale position past the end of the list leaves the holder as it was.
            if(subjects!=null && subjects.size()<=position){
                return;
            }
            QuestSyncClient.QuestInfo info = subjects.get(position);
            if(SyncManagerHolder.getInstance().hasCompletedQuest(info.id)){
                labelContainer.setVisibility(View.VISIBLE);
                labelText.setText(info.title);
            } else if(SyncManagerHolder.getInstance().isInActiveList(info.id)){
                labelContainer.setVisibility(View.VISIBLE);
                labelText.setText("");
            } else {
                labelContainer.setVisibility(View.GONE);
            }
        }

        private void bindViews(View itemView) {
            background = (ImageView)itemView.findViewById(R.id.subject_bg_view);
            labelContainer = (ViewGroup)itemView.findViewById(R.id.subject_label_view);
            labelText = (TextView)itemView.findViewById(R.id.subject_label_text);
            background.setOnClickListener(itemClickListener);
        }

        /**
         * Reports getAdapterPosition(), so the index follows the item's current place in the
         * adapter rather than the position it was bound at.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = getAdapterPosition();
                if(clickListener!=null){
                    clickListener.onSubjectClick(index);
                }
            }
        };
    }
}
