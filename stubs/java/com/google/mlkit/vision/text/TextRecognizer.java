// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition; the served ML Kit needs
// AndroidX newer than this build's): recognises the text in an image as a Task.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);
}
