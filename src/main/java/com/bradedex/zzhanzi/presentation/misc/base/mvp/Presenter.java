package com.bradedex.zzhanzi.presentation.misc.base.mvp;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Lifecycle callbacks forwarded by BaseMVPActivity and BaseMVPFragment. The activity never calls
 * onCreateView, onActivityCreated, onDestroyView, onDetach or onAttach. The fragment never calls
 * onRestart. Every callback runs after the host's own method and its after-hook.
 */
public interface Presenter<V extends MVPView> {

    /**
     * Presenter 的 onCreate 方法，一般在 Activity 或者 Fragment 的 {@code onCreate}方法中调用
     * @param savedInstanceState 保存在Bundle{@code onCreate}中的数据
     */
    void onCreate(@Nullable Bundle savedInstanceState);

    /**
     * Presenter 的 onCreateView 方法，一般在Fragment中调用
     * @param savedInstanceState 保存在Bundle{@code onCreateView}中的数据
     */
    void onCreateView(@Nullable Bundle savedInstanceState);

    /**
     * Presenter 的 onActivityCreate 方法，一般在Fragment中调用
     * @param savedInstanceState 保存在Bundle{@code onActivityCreate}中的数据
     */
    void onActivityCreated(@Nullable Bundle savedInstanceState);

    /**
     * Presenter 的 onDestroyView 方法, 一般在 Fragment Body 的 {@code onDestroyView} 方法中调用
     */
    void onDestroyView();

    /**
     * Presenter 的 onDetach 方法，一般在Fragment中调用
     */
    void onDetach();

    /**
     * Presenter 的 onResume 方法，一般在Activity 或者 Fragment 的 {@code onResume} 方法中调用
     */
    void onResume();

    /**
     * Presenter 的 onPause 方法，一般在Activity 或者 Fragment 的 {@code onPause} 方法中调用
     */
    void onPause();

    /**
     * Presenter 的 onStop 方法，一般在Activity 或者 Fragment 的 {@code onStop} 方法中调用
     */
    void onStop();

    /**
     * Presenter 的 onStart 方法，一般在Activity 或者 Fragment 的 {@code onStart} 方法中调用
     */
    void onStart();

    /**
     * Presenter 的 onDestroy 方法，一般在Activity 或者 Fragment 的 {@code onDestroy} 方法中调用
     */
    void onDestroy();

    /**
     * Presenter 的 onRestart 方法，一般在 Activity 的 {@code onRestart} 方法中调用
     */
    void onRestart();

    /**
     * Presenter 的 onSaveInstanceState 方法，一般在Activity或者Fragment的 {@code onSaveInstanceState} 方法中调用
     * @param outState 保存在Bundle中的数据{@code onSaveInstanceState}
     */
    void onSaveInstanceState(Bundle outState);

    /**
     * Presenter 的 onAttach 方法，一般在Fragment的 {@code onAttach} 方法中调用
     */
    void onAttach(Context context);

    /**
     * 刚创建时调用attach，清除时调用detach
     * @param view
     * @param savedInstanceState
     */
    void attachView(V view, Bundle savedInstanceState);

    /**
     * Both bases call this from onDestroy, right before onDestroy. After it returns, the
     * presenter holds no view.
     */
    void detachView();
}
