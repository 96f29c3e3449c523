package com.bradedex.zzhanzi.presentation.misc.base.mvp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.bradedex.zzhanzi.presentation.misc.base.BaseFragment;

/**
 * MVP pattern Base Fragment.<br/>
 * <p>
 *     Implement some common methods that need to use
 * </p>
 * @param <P> Fragment对应的 Presenter 实例
 */
public abstract class BaseMVPFragment<P extends Presenter>
        extends BaseFragment
        implements MVPView {

    /**
     * 创建当前 Fragment 对应的 Presenter
     * @return Presenter 实例
     */
    protected abstract P createPresenter();

    /**
     * 在生命周期方法 {@code onCreate} 执行之后执行
     * @param savedInstanceState 如果Activity被销毁时，保存的状态
     */
    @CallSuper
    protected void afterCreate(@Nullable Bundle savedInstanceState) {

    }

    /**
     * 在生命周期方法 {@code onCreateView} 执行之后执行，之后再调用 Presenter
     * @param view
     * @param savedInstanceState
     */
    @CallSuper
    public void afterCreateView(View view, @Nullable Bundle savedInstanceState) {

    }

    /**
     * 在生命周期方法 {@code onActivityCreated} 执行之后执行
     * @param savedInstanceState
     */
    @CallSuper
    public void afterActivityCreated(@Nullable Bundle savedInstanceState) {

    }

    /**
     * 在生命周期方法 {@code onStart} 之后执行
     */
    @CallSuper
    protected void afterStart() {

    }

    /**
     * 在生命周期方法 {@code onResume} 之后执行
     */
    @CallSuper
    protected void afterResume() {

    }

    /**
     * 在生命周期方法 {@code onPause} 之后执行
     */
    @CallSuper
    protected void afterPause() {

    }

    /**
     * 在生命周期方法 {@code onStop} 之后执行
     */
    @CallSuper
    protected void afterStop() {

    }

    /**
     * 在生命周期方法 {@code onSaveInstanceState} 之后执行
     * @param outState 如果Activity被销毁时，保存的状态
     */
    @CallSuper
    protected void afterSaveInstanceState(Bundle outState) {

    }

    /**
     * 在生命周期方法 {@code onDestroyView} 之后执行
     */
    @CallSuper
    protected void afterDestroyView() {

    }

    /**
     * 在生命周期方法 {@code onDestroy} 之后执行 ，之后再调用 Presenter 方法
     */
    @CallSuper
    protected void afterDestroy() {

    }

    /**
     * 在生命周期方法 {@code onDetach} 之后执行
     */
    @CallSuper
    protected void afterDetach() {

    }
    /**
     * 在生命周期方法 {@code onAttach} 之后执行
     * @param context context
     */
    @CallSuper
    protected void afterAttach(Context context) {
    }

    /**
     * Fragment 对应的 Presenter 实例
     */
    private P presenter;

    /**
     * 确保当前 Fragment 只有一个 Presenter 实例
     * @return 唯一 Presenter 实例
     */
    public final P getPresenter() {
        // Lazily created and then reused. In a fragment the first call comes from onAttach, so
        // createPresenter() must not depend on state set in onCreate or later.
        if (null == presenter) {
            presenter = createPresenter();
            // createPresenter() must not return null, or attaching the fragment throws.
            if (null == presenter) {
                throw new NullPointerException("mPresenter must be not null.");
            }
        }
        return presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // onAttach runs before onCreate in the fragment lifecycle. So the presenter already exists
        // here, because createPresenter() was first called from onAttach, before afterCreate.
        super.onCreate(savedInstanceState);
        afterCreate(savedInstanceState);
        if (null != getPresenter()) {
            getPresenter().onCreate(savedInstanceState);
            // attachView is called only here. A new view made after onDestroyView and onCreateView
            // does not trigger another attachView.
            getPresenter().attachView(this, savedInstanceState);
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
        // BaseFragment's onCreateView inflates getLayoutId(). afterCreateView and the presenter
        // both see that inflated view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        afterCreateView(view, savedInstanceState);
        if (null != getPresenter()) {
            // The presenter gets only the saved state, not the view. It reaches the fragment
            // through getView() on the attached MVPView.
            getPresenter().onCreateView(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        afterActivityCreated(savedInstanceState);
        if (null != getPresenter()) {
            getPresenter().onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        afterStart();
        if (null != getPresenter()) {
            getPresenter().onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        afterResume();
        if (null != getPresenter()) {
            getPresenter().onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        afterPause();
        if (null != getPresenter()) {
            getPresenter().onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        afterStop();
        if (null != getPresenter()) {
            getPresenter().onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        afterSaveInstanceState(outState);
        if (null != getPresenter()) {
            getPresenter().onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        afterDestroyView();
        if (null != getPresenter()) {
            // The presenter outlives the fragment's view. It stays attached to the fragment until
            // onDestroy.
            getPresenter().onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        afterDestroy();
        if (null != getPresenter()) {
            // detachView runs before onDestroy, as in BaseMVPActivity, so onDestroy runs with no
            // view attached.
            getPresenter().detachView();
            getPresenter().onDestroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        afterDetach();
        if (null != getPresenter()) {
            // Last presenter callback for this fragment. The presenter field is not cleared, so it
            // is reused if this instance is attached again.
            getPresenter().onDetach();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        afterAttach(context);
        if (null != getPresenter()) {
            // This first getPresenter() call is what creates the presenter for the fragment.
            getPresenter().onAttach(context);
        }
    }
}
