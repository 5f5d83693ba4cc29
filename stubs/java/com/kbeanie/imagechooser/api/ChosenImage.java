/*
 * Stand-in for the image chooser library's ChosenImage (the library is not served): the picture
 * the user chose, as a file of the app's own.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePathOriginal;

    ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    /** The path of the app's copy of the chosen picture. */
    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
