package speak.recognization;

import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the speech SDK's listener that reports recogniser states as Handler messages (see
 * MyRecognizer). what: 2 ready, 3 speech began, 4 speech ended, 5 partial text, 6 finished; a
 * finished message has arg2 = 1 and obj = JSON text {status, content, code, error_message}.
 */
public class MessageStatusRecogListener implements RecognitionListener {
    public static final int STATUS_READY = 2;
    public static final int STATUS_SPEAKING = 3;
    public static final int STATUS_RECOGNITION = 4;
    public static final int STATUS_PARTIAL = 5;
    public static final int STATUS_FINISHED = 6;

    private final Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, int arg2, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, 0, arg2, obj));
    }

    private static String firstText(Bundle results) {
        ArrayList<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    private void finish(boolean status, String content, int code, String errorMessage) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("content", content);
            result.put("code", code);
            result.put("error_message", errorMessage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(STATUS_FINISHED, 1, result.toString());
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        send(STATUS_READY, 0, "");
    }

    @Override
    public void onBeginningOfSpeech() {
        send(STATUS_SPEAKING, 0, "");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        send(STATUS_RECOGNITION, 0, "");
    }

    @Override
    public void onError(int error) {
        finish(false, "", error, "recognition error " + error);
    }

    @Override
    public void onResults(Bundle results) {
        finish(true, firstText(results), 0, null);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        send(STATUS_PARTIAL, 0, firstText(partialResults));
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
