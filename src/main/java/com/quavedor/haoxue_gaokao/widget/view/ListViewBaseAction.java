/*
 * Declares a show and hide pair for implementers to provide.
 */
package com.quavedor.haoxue_gaokao.widget.view;

public interface ListViewBaseAction {
    public void show();

    public void hide();
}
