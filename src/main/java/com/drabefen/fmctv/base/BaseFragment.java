/*
 * Declares the three setup steps each fragment subclass must provide: binding views, loading data
 * and wiring listeners.
 */
package com.drabefen.fmctv.base;

import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected abstract void bindViews(View view);

    protected abstract void initData();

    protected abstract void initListeners();
}
