// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition; the served ML Kit needs
// AndroidX newer than this build's). The library runs an on-device OCR model; there is none here, so
// the recogniser answers like a device that found no text: a successful Task with empty text.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.forResult(new Text(""));
    }
}
