/*
 * Base fragment whose view comes from the layout resource id that each subclass returns from
 * getLayoutId(), with no view-building code needed in the subclass.
 */
package com.bradedex.zzhanzi.presentation.misc.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 *
 * BaseFragment
 * 按 {@link #getLayoutId()} 返回的布局创建 Fragment 的 View。
 *
 * */
public abstract class BaseFragment extends Fragment {

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
        // The view that super returns is discarded, so the subclass layout always wins.
        super.onCreateView(inflater, container, savedInstanceState);
        // With a null root the inflated view comes back unattached, and the fragment manager adds
        // it to the container.
        return inflater.inflate(getLayoutId(), null);
    }

    /**
     * 子类需要实现该方法，并返回当前Fragment 对应布局的ID
     * @return 当前Fragment 对应布局的ID
     */
    protected abstract @LayoutRes int getLayoutId();
}
