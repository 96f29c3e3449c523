/*
 * Shows one teacher's avatar, name and feature text, in small sizes when type is 0 and in big
 * sizes otherwise, and opens the teacher's detail through LessonGoodManager when the teacher group
 * is tapped. newInstance stores teacher and type in the arguments, and onCreate reads them back.
 * onCreateView binds them, while updateTeacher lets the host swap the teacher later and touches
 * the views only once rootView exists.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppUtils;

public class PackageTeacherFragment extends Fragment {
    /**
     * Read from the arguments in onCreate and replaced by updateTeacher; the click listener reads
     * this field at tap time, so it opens whichever teacher was set last.
     */
    private LessonGoodManager.Teacher teacher;
    int type = 0;
    /**
     * Set in onCreateView and kept so updateTeacher can rebind the views after they are created.
     */
    View rootView;

    public static PackageTeacherFragment newInstance(LessonGoodManager.Teacher teacher, int type) {
        PackageTeacherFragment fragment = new PackageTeacherFragment();
        Bundle args = new Bundle();
        args.putParcelable("teacher", teacher);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These assignments overwrite teacher and type, so an updateTeacher call made before
        // onCreate gives way to the newInstance values.
        if(getArguments() != null) {
            this.teacher = getArguments().getParcelable("teacher");
            this.type = getArguments().getInt("type");
        }
    }

    public void updateTeacher(LessonGoodManager.Teacher teacher, int type) {
        this.teacher = teacher;
        this.type = type;
        // Before the view exists only the fields change; onCreateView applies them later.
        if(null == rootView) {
            return;
        }

        ImageView avaterView = (ImageView)rootView.findViewById(R.id.teacherAvatarImageView);
        TextView teacherNameView = (TextView) rootView.findViewById(R.id.teacherNameTextView);
        TextView teacherFeatureView = (TextView)rootView.findViewById(R.id.teacherFeatureTextView);

        avaterView.setImageResource(AppUtils.getDrawableResId(teacher.avatar));
        teacherNameView.setText(teacher.name);
        teacherFeatureView.setText(teacher.feature);

        ViewGroup.LayoutParams layoutParams = avaterView.getLayoutParams();
        // The size rules here repeat those in onCreateView; a change to one needs the same change
        // in the other.
        if(type == 0) {
            // getDimension returns pixels as a float and the cast drops the fraction, so 40.5
            // becomes 40.
            layoutParams.width = (int)getResources().getDimension(R.dimen.package_teacher_avatar_small_width);
            layoutParams.height = (int)getResources().getDimension(R.dimen.package_teacher_avatar_small_height);
            // Text sizes are in sp, so they follow the user's font scale.
            teacherNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            teacherFeatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        } else {
            layoutParams.width = (int)getResources().getDimension(R.dimen.package_teacher_avatar_big_width);
            layoutParams.height = (int)getResources().getDimension(R.dimen.package_teacher_avatar_big_height);
            teacherNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            teacherFeatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        // Assigning the params back makes the view lay itself out again with the new width and
        // height.
        avaterView.setLayoutParams(layoutParams);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_package_teacher_page, container, false);

        // In this case the inflated layout is returned untouched: no teacher data, no sizes and no
        // click listener.
        if (NoteBookManager.isNothingToLearn()) {
            return rootView;
        }

        ImageView avaterView = (ImageView)rootView.findViewById(R.id.teacherAvatarImageView);
        TextView teacherNameView = (TextView) rootView.findViewById(R.id.teacherNameTextView);
        TextView teacherFeactureView = (TextView)rootView.findViewById(R.id.teacherFeatureTextView);
        avaterView.setImageResource(AppUtils.getDrawableResId(teacher.avatar));
        ViewGroup teacherViewGroup = (ViewGroup)rootView.findViewById(R.id.teacherViewGroup);

        teacherNameView.setText(teacher.name);
        teacherFeactureView.setText(teacher.feature);

        ViewGroup.LayoutParams layoutParams = avaterView.getLayoutParams();
        if(type == 0) {
            layoutParams.width = (int)getResources().getDimension(R.dimen.package_teacher_avatar_small_width);
            layoutParams.height = (int)getResources().getDimension(R.dimen.package_teacher_avatar_small_height);
            teacherNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            teacherFeactureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        } else {
            layoutParams.width = (int)getResources().getDimension(R.dimen.package_teacher_avatar_big_width);
            layoutParams.height = (int)getResources().getDimension(R.dimen.package_teacher_avatar_big_height);
            teacherNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            teacherFeactureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        avaterView.setLayoutParams(layoutParams);

        teacherViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LessonGoodManager.showTeacherDetail(teacher);
            }
        });

        return rootView;
    }
}
