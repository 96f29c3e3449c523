package com.bradedex.zzhanzi.presentation.misc.base.mvp;

/**
 * This interface will be implemented by the view(fragment or activity) of a presenter.
 * */
public interface MVPView
{
}
