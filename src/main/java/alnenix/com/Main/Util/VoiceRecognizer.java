/*
 * Runs continuous voice control in two stages: each set of recognition results is first searched
 * for a wake phrase, and the next set after that is read as a command that runs a matching scene,
 * opens the pairing or remove dialog, or cancels. Every result and every error restarts listening,
 * so recognition keeps looping. While Global_Value.isPlayingSound is set, both starting to listen
 * and volume updates are pushed back by one second. A RecordingDialog appears when the wake phrase
 * is heard, its level drawable follows input loudness, and it is dismissed after the command
 * stage.
 */
package alnenix.com.Main.Util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.IN.me.home.automation2015.R;

import app.gateway.DeviceCommands;
import app.macro.MainFragment;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.view.BaseDialog;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceRecognizer implements RecognitionListener {

    private SpeechRecognizer recognizer = null;

    private Intent recognizerIntent;

    private Context context;

    /**
     * Selects which stage the next onResults call handles: false looks for the wake phrase, true
     * reads a command. It is reset after every command stage, whatever the outcome.
     */
    private Boolean wakeWordHeard = false;

    private RecordingDialog dialog;

    public VoiceRecognizer(Context context) {
        this.context = context;

        // Prompts are prepared here, before any showVoiceState call can play one.
        ViewUtil.initVoicePrompts(context);

        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                Locale.getDefault()
        );
        recognizerIntent.putExtra(
                "calling_package",
                context.getPackageName()
        );
        recognizerIntent.putExtra(
                "android.speech.extra.LANGUAGE_MODEL",
                "web_search"
        );
        // Up to 10 alternatives can come back, and they are checked in turn against scenes and
        // keywords until one matches.
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_MAX_RESULTS,
                10
        );

        dialog = new RecordingDialog(context);
        dialog.setScale(0.98f);
    }

    /**
     * Plays the voice prompt with the given code; this class passes 1 on the wake phrase, 2 after
     * a scene runs and 3 when a command matches nothing.
     */
    private void showVoiceState(int positive) {
        ViewUtil.playVoicePrompt(context, positive);
    }

    public void startListening() {
        // While a sound is playing, the start is retried once a second by reposting itself, so
        // listening only begins after the flag turns false.
        if(Global_Value.isPlayingSound) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startListening();
                }
            }, 1000);
        } else {
            Log.e("alex", "startListening");
            // A new recognizer is created and bound on each start; the previous one is destroyed first.
            if(recognizer != null) {
                recognizer.destroy();
            }
            // The listener has to be bound to the new instance before startListening so that its
            // results and errors reach this object.
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
            recognizer.startListening(recognizerIntent);
        }
    }

    @Override
    public void onBeginningOfSpeech() {}

    @Override
    public void onBufferReceived(byte[] data) {}

    @Override
    public void onEndOfSpeech() {}

    @Override
    public void onError(int error) {
        Log.e("alex", "onError");

        // Every error restarts listening, which keeps recognition continuous; the wake-word stage
        // is left as it was.
        startListening();
    }

    @Override
    public void onEvent(int arg0, Bundle arg1) {}

    @Override
    public void onPartialResults(Bundle arg0) {}

    @Override
    public void onReadyForSpeech(Bundle bundle) {}

    @Override
    public void onResults(Bundle data) {
        ArrayList<String> matches = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if(wakeWordHeard) {//取得wake word後要的辨識值
            // Both flags are cleared before matching, so only the pairing or remove branch below
            // can leave one of them set.
            Global_Value.voiceIncluding = false;
            Global_Value.voiceExcluding = false;

            Boolean isHitScene = false;
            // Alternatives are tried in the order returned, and the first hit ends the loop; for
            // example, if the second alternative equals a scene title, later alternatives are not
            // checked.
            for(String result : matches) {
                Log.e("alex", "result: " + result);
                //1.當辨識值為場景名稱，則執行
                for(SceneInfo sceneInfo : Global_Value.sceneInfos) {
                    // A scene runs only when the whole recognized text equals its title; a partial
                    // match is not enough.
                    if(result.equals(sceneInfo.title)) {
                        DeviceCommands.runScene(context, sceneInfo.title);
                        showVoiceState(2);
                        isHitScene = true;
                        break;
                    }
                }
                if(isHitScene) {
                    break;
                }
                //2.當辨識值為匹配名稱，則顯示匹配Dialog
                if(result.equals("學碼") || result.equals("雪嗎") || result.equals("雪媽") || result.equals("寫嗎")|| result.equals("學嗎") || result.equals("學麼")) {
                    Global_Value.voiceIncluding = true;
                    ViewUtil.playVoicePrompt(context, 8);
                    // The pairing dialog always targets the home id of the first entry in
                    // Global_Value.interfaces.
                    DialogHelper.showPairingDialog(context, Global_Value.interfaces.get(0).home_id, "");
                    isHitScene = true;
                    break;
                }
                //3.當辨識值為移除，則顯示移除Dialog
                if(result.equals("移除")) {
                    ViewUtil.playVoicePrompt(context, 8);
                    Global_Value.voiceExcluding = true;
                    DialogHelper.showRemoveDialog(context, Global_Value.interfaces.get(0).home_id);
                    isHitScene = true;
                    break;
                }
                //4.當辨識值包含取消，則跳出Dialog
                if(result.contains("取消") || result.contains("沒事")) {
                    // A cancel phrase counts as a hit, so no failure prompt plays and nothing else
                    // is done.
                    isHitScene = true;
                    break;
                }
            }
            if(!isHitScene) {//當什麼都沒符合，則顯示訊息
                showVoiceState(3);
            }
            // The dialog is dismissed and the stage reset even when nothing matched, so the next
            // command needs a new wake phrase.
            dialog.dismiss();
            wakeWordHeard = false;
        } else {//取得wake word
            for(String result : matches) {
                Log.e("alex", "result: " + result);
                // Only the first alternative that matches counts; if none does, the stage stays
                // false and nothing is shown.
                if(matchesWakeWord(result)) {
                    wakeWordHeard = true;
                    dialog.showAtLocation(MainFragment.bgLayout, Gravity.CENTER, 0, 0);
                    showVoiceState(1);
                    break;
                }
            }
        }

        // Runs after both stages so that the next utterance is captured.
        startListening();
    }

    public boolean matchesWakeWord(String match) {
        // The full phrase must make up the whole text, while the two shorter forms may appear
        // anywhere in it, so extra words around them still match.
        return match.equals("林佳穎") || match.contains("佳穎") || match.contains("家穎");
    }

    @Override
    public void onRmsChanged(final float rmsdB) {
        // While a sound plays, the update is posted one second later with the same value rather
        // than dropped.
        if(Global_Value.isPlayingSound) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVolume(rmsdB);
                }
            }, 1000);
        } else {
            updateVolume(rmsdB);
        }
    }

    public void updateVolume(float rmsdB) {
        if (dialog != null) {
            int level = 0;
            // Values below 1, including negatives, truncate to 0 and leave level at 0.
            if ((int) rmsdB > 0) {
                level = (int) (rmsdB * 100.0f);
            }
            // Maps loudness onto the drawable level: 0 gives 3000, and rmsdB 2.0 gives 200, then
            // 200 * 6000 / 1000 + 3000 = 4200.
            level = level * 6000 / 1000 + 3000;
            dialog.setLevel(level);
        }
    }

    /**
     * Popup shown during the command stage; setLevel passes the computed loudness level straight
     * to its icon's drawable.
     */
    public class RecordingDialog extends BaseDialog {

        private ImageView levelIcon;

        public RecordingDialog(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_recoder_dialog, null);
            // The icon is looked up by the framework id android.R.id.progress inside the inflated
            // layout.
            levelIcon = view.findViewById(android.R.id.progress);
            setContentView(view);
        }

        public void setLevel(int level) {
            levelIcon.getDrawable().setLevel(level);
        }

    }

}
