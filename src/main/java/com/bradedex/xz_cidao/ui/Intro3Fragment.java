/*
 * Inflates the third intro page and wires its finish button to close the hosting activity.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class Intro3Fragment extends Fragment {


    public Intro3Fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro3, container, false);
        Button button = (Button) view.findViewById(R.id.finishButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes the activity rather than the fragment, so the button leaves the
                // screen that hosts this page instead of stepping back to an earlier page.
                getActivity().finish();
            }
        });
        return view;
    }

}
