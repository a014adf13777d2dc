/*
 * Ties each in-call fragment to one presenter and makes the fragment that presenter's Ui for as
 * long as its view exists. The presenter is created once in the constructor, attached after the
 * activity is created, and detached before the view is destroyed.
 */
package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the in-call fragments: each owns a presenter and is its Ui while its view exists.
 */
public abstract class BaseFragment<T extends Presenter<U>, U extends Ui> extends Fragment {

    /**
     * One presenter for the fragment's lifetime; it survives view recreation.
     */
    private final T mPresenter;

    public abstract T createPresenter();

    public abstract U getUi();

    /**
     * The layout that onCreateView inflates.
     */
    protected abstract int getLayoutResource();

    protected BaseFragment() {
        // createPresenter runs inside this constructor, before any subclass field initializers, so
        // it must not rely on subclass fields.
        mPresenter = createPresenter();
    }

    public T getPresenter() {
        return mPresenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, leaving it to the fragment manager to add the view to the
        // container.
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaches only once the activity exists, so the presenter's first UI calls find a created
        // view.
        mPresenter.onUiReady(getUi());
    }

    @Override
    public void onDestroyView() {
        // Detaches before the views go, so the presenter makes no UI calls against a destroyed
        // view.
        mPresenter.onUiUnready(getUi());
        super.onDestroyView();
    }
}
