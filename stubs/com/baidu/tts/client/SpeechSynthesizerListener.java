/** Stand-in for the Baidu TTS SDK's synthesis listener. */
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
    void onError(String utteranceId, SpeechError speechError);

    void onSpeechFinish(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechStart(String utteranceId);

    void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress, int engineType);

    void onSynthesizeFinish(String utteranceId);

    void onSynthesizeStart(String utteranceId);
}
