/*
 * Resolves the absolute paths of the two model files one voice type needs under files/tts, and
 * fails in the constructor if either file is absent. Every instance therefore holds paths that
 * existed when it was built. The text model is shared by all voice types, while the speech model's
 * name carries the type: "f" gives speech_model_f.dat.
 */
package com.ixritec.voice.model;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 离线合成资源: the text model and the speech model of one voice type, looked for in the
 * folder "tts" of the app's files.
 */
public class OfflineResource {
    private final String textFilename;
    private final String modelFilename;

    /**
     * @throws IOException when either model file of the voice type is missing
     */
    public OfflineResource(Context context, String voiceType) throws IOException {
        File dir = new File(context.getFilesDir(), "tts");
        // The text model is checked first, so when both files are missing the exception names the
        // text model.
        textFilename = locate(new File(dir, "text_model.dat"));
        modelFilename = locate(new File(dir, "speech_model_" + voiceType + ".dat"));
    }

    private static String locate(File file) throws IOException {
        // isFile is also false for a directory, which is rejected as well.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    public String getTextFilename() {
        return textFilename;
    }

    public String getModelFilename() {
        return modelFilename;
    }
}
