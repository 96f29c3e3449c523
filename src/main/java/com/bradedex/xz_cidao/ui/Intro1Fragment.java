package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class Intro1Fragment extends Fragment {


    /**
     * The framework needs the no-argument constructor to recreate this fragment after
     * configuration changes.
     */
    public Intro1Fragment() {
        // Required empty public constructor
    }


    /**
     * This static intro page only inflates its layout. It has no state and no listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_intro1, container, false);
    }

}
