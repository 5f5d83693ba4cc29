/*
 * Stand-in for the image chooser library's ImageChooserListener (the library is not served):
 * what ImageChooserManager.submit reports, from its worker thread.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
