package com.bradedex.zzhanzi.presentation.misc.base.mvp;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Presenter 基类
 * 实现存储 View 的功能，并提供 Presenter 的生命周期方法的扩展
 *
 * @param <V> View foundation ,in MVP pattern
 */
public abstract class BasePresenter<V extends MVPView>
        implements Presenter<V> {

    /**
     * Null before attachView and after detachView. Between the two it is a weak reference, so the
     * view can still be collected.
     */
    private WeakReference<V> viewRef; // 参考View

    /**
     * 将View 对象的引用存储为弱引用, 防止内存泄漏
     *
     * @param view 实际在用的View 实例
     * @param savedInstanceState 保存的共享数据
     */
    private void storeView(V view, Bundle savedInstanceState) {
        // savedInstanceState is ignored. A second attachView replaces the earlier reference.
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * 清除View 的弱引用， 让 GC 及时的回收 View 资源
     */
    private void clearView() {
        // Safe to call more than once. A detachView with no earlier attachView does nothing.
        if (null != viewRef) {
            viewRef.clear();
            viewRef = null;
        }
    }

    /**
     * {@code attachView}方法存储 View 的弱引用
     *
     * @param view 实际的View 实例
     * @param savedInstanceState 保存在Bundle 中的临时数据
     */
    @CallSuper
    @Override
    public void attachView(V view, Bundle savedInstanceState) {
        storeView(view, savedInstanceState);
    }

    @CallSuper
    @Override
    public void detachView() {
        clearView();
    }

    /**
     * Call only between attachView and detachView; outside that window viewRef is null and this
     * throws NullPointerException. It can still return null once the view has been collected, so
     * check isViewAttached() before UI work.
     */
    protected final V getView() {
        return viewRef.get();
    }

    /**
     * View 是否attach
     *
     * @return View 是否attach, 可以用来判断View 是否存在，即是否需要做UI操作的依据
     */
    protected final boolean isViewAttached() {
        // False before attach, after detach, and after the view has been garbage-collected.
        return null != viewRef && null != viewRef.get();
    }

    /**
     * 在 Activity {@code onCreate} 和 Fragment {@code onCreate} 方法之后执行
     *
     * @param savedInstanceState Activity 或者 Fragment onCreate 时储存的数据
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    /**
     * 在Activity {@code onDestroy} 和 Fragment {@code onDestroy} 方法之后执行
     */
    @Override
    public void onDestroy() {
    }

    /**
     * 在Activity {@code onStart} 和 Fragment {@code onStart} 方法之后执行
     */
    @Override
    public void onStart() {
    }

    /**
     * 在Activity {@code onStop} 和 Fragment {@code onStop} 方法之后执行
     */
    @Override
    public void onStop() {
    }

    /**
     * 在Activity {@code onResume} 和 Fragment Body {@code onResume} 方法之后执行
     */
    @Override
    public void onResume() {
    }

    /**
     * 在Activity {@code onPause} 和 Fragment Body {@code onPause} 方法之后执行
     */
    @Override
    public void onPause() {
    }

    /**
     * 在Activity {@code onRestart} 方法之后执行
     */
    @Override
    public void onRestart() {
    }

    /**
     * 在Fragment {@code onAttach} 方法之后执行
     *
     * @param context 自身所属的 context 实例
     */
    @Override
    public void onAttach(Context context) {
    }

    /**
     * 在Fragment {@code onActivityCreated} 方法之后执行
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    }

    /**
     * 在 Fragment {@code onDestroyView} 方法之后执行
     */
    @Override
    public void onDestroyView() {
    }

    /**
     * 在 Fragment BaseMVPFragment {@code onCreateView}之后执行
     * @param savedInstanceState Fragment 销毁时储存的数据
     */
    @Override
    public void onCreateView(@Nullable Bundle savedInstanceState) {
    }

    /**
     * 在 Activity 或者 Fragment {@code onSaveInstanceState} 方法之后执行
     * @param outState 临时保存的数据
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * 在 Fragment {@code onDetach} 方法之后执行
     */
    @Override
    public void onDetach() {
    }
}
