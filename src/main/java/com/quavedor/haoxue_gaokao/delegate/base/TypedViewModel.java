package com.quavedor.haoxue_gaokao.delegate.base;

public interface TypedViewModel {
    int viewType();
}
