// Stand-in for ML Kit's Latin TextRecognizerOptions (com.google.mlkit:text-recognition; the served ML Kit
// needs AndroidX newer than this build's).
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
