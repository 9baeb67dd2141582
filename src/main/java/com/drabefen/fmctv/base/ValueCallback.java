package com.drabefen.fmctv.base;

/**
 * Generic single-value callback. PromptContract.View uses it to receive its Presenter.
 */
public interface ValueCallback<T> {

    void accept(T t);
}
