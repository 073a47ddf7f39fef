/*
 * Receives submit's outcome, invoked on a background thread.
 */
package com.quavedor.haoxue_gaokao.widget.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
