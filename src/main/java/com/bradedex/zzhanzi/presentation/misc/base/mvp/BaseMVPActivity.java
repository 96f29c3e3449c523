package com.bradedex.zzhanzi.presentation.misc.base.mvp;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.bradedex.zzhanzi.presentation.misc.base.BaseActivity;

/**
 * MVP pattern Base Activity.
 *
 * @param <P> Activity 对应的 Presenter 类型
 */
public abstract class BaseMVPActivity<P extends Presenter>
        extends BaseActivity
        implements MVPView {

    /**
     * Created lazily by getPresenter() and kept for the activity's whole life. There is one
     * instance per activity object.
     */
    private P presenter;

    /**
     * 创建 MVP 中的 Presenter 的实例
     * 子类中必须实现
     * @return Presenter instance
     */
    protected abstract P createPresenter();

    /**
     * 获取MVP中的presenter ，确保 Activity 中 Presenter 的实例唯一
     *
     * @return Activity 中唯一 Presenter 实例
     */
    protected final P getPresenter() {
        // The presenter is built on first use. After that, every call returns the same instance.
        if (null == presenter) {
            presenter = createPresenter();
            // createPresenter() must not return null. A null fails on first access, inside
            // onCreate.
            if (null == presenter) {
                throw new NullPointerException("mPresenter must be not null.");
            }
        }
        return presenter;
    }

    /**
     * onCreate 生命周期方法执行后回调的扩展方法
     *
     * @param savedInstanceState 如果Activity被销毁时，保存的状态
     */
    @CallSuper
    protected void afterCreate(@Nullable Bundle savedInstanceState) {
    }

    /**
     * 为匹配 {@code presenter } 中的生命周期方法
     * <p>
     * 1.在 {@link afterCreate} 基础上进行扩展
     * 2.调用 presenter 的 {@link onCreate} 方法
     * 3.调用 presenter 的 {@link attachView} 方法
     * </p>
     *
     * 如果需要修改执行顺序，需要手动编码
     *
     * @param savedInstanceState 如果Activity被销毁时，保存的状态
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        afterCreate(savedInstanceState);
        // getPresenter() never returns null here: it either returns an instance or throws. The
        // first call happens after afterCreate, so fields a subclass sets in afterCreate are
        // visible to createPresenter().
        if (null != getPresenter()) {
            getPresenter().onCreate(savedInstanceState);
            // onCreate runs before attachView, so the presenter has no view during onCreate.
            getPresenter().attachView(this, savedInstanceState);
        }
    }

    /**
     * {@code onDestroy}生命周期方法执行后方法
     */
    @CallSuper
    protected void afterDestroy() {
    }

    /**
     * onDestroy 中， presenter {@code detachView}{@code onDestroy} 这两个方法的执行顺序
     * <p>
     * 1.在 {@link afterDestroy } 的基础上进行扩展
     * 2.调用 presenter 的 {@link detachView} 方法
     * 3.调用 presenter 的 {@link onDestroy} 方法
     * </p>
     *
     * 如果需要修改执行顺序，需要手动编码
     *
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        afterDestroy();
        if (null != getPresenter()) {
            // The view is detached before onDestroy. Inside onDestroy, isViewAttached() is
            // false.
            getPresenter().detachView();
            getPresenter().onDestroy();
        }
    }

    /**
     * Runs after super.onPause() and before the presenter's onPause. The same super, hook,
     * presenter order holds for every lifecycle method here.
     */
    @CallSuper
    protected void afterPause() {
    }

    /**
     * {@code onPause}在onPause 生命周期方法执行后，Presenter回调{@code onPause}
     */
    @Override
    protected void onPause() {
        super.onPause();
        afterPause();
        if (null != getPresenter()) {
            getPresenter().onPause();
        }
    }

    /**
     * 在 {@code onRestart} 生命周期方法执行后，扩展生命周期方法
     */
    @CallSuper
    protected void afterRestart() {
    }

    /**
     * onRestart 在生命周期方法执行后，新增 Presenter 回调 {@code onRestart}
     */
    @Override
    protected void onRestart() {
        // Only the activity forwards onRestart. Fragments have no matching call.
        super.onRestart();
        afterRestart();
        if (null != getPresenter()) {
            getPresenter().onRestart();
        }
    }

    /**
     * onResume 生命周期方法执行完成后调用 {@code afterResume}
     */
    @CallSuper
    protected void afterResume() {
    }

    /**
     * onResume 生命周期方法执行后 , presenter 的 {@code onResume} 方法
     */
    @Override
    protected void onResume() {
        super.onResume();
        afterResume();
        if (null != getPresenter()) {
            getPresenter().onResume();
        }
    }

    /**
     * {@code afterSaveInstanceState} 在 onSaveInstanceState 执行之后执行
     *
     * @param outState 需要保存的状态
     */
    @CallSuper
    protected void afterSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The subclass writes to outState first, then the presenter writes to the same Bundle.
        // Keys that are used twice keep the presenter's value.
        super.onSaveInstanceState(outState);
        afterSaveInstanceState(outState);

        if (null != getPresenter()) {
            getPresenter().onSaveInstanceState(outState);
        }
    }

    @CallSuper
    protected void afterStart() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        afterStart();
        if (null != getPresenter()) {
            getPresenter().onStart();
        }
    }

    @CallSuper
    protected void afterStop() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        afterStop();
        if (null != getPresenter()) {
            getPresenter().onStop();
        }
    }
}
