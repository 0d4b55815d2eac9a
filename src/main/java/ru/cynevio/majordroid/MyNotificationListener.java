/*
 * Reads aloud, through text-to-speech, notifications posted by this app's own package. The
 * foreground service's status texts are skipped. Speech happens only when the
 * tts_notification_enable preference is on and, if tts_notification_handsfree is on, a headset is
 * connected. One TextToSpeech engine is made on first use and reused: the first message is spoken
 * from its init callback, and later ones are queued directly. Before each utterance audio focus is
 * requested transiently with ducking, and it is given up when an utterance completes. onDestroy
 * shuts the engine down.
 */
package ru.cynevio.majordroid;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class MyNotificationListener extends NotificationListenerService {

    /**
     * The log tag is MainActivity's simple name, shared with the activity's log lines.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created on the first notification that is spoken and reused until onDestroy shuts it down.
     */
    private TextToSpeech tts = null;

    private AudioManager audioManager;

    /**
     * Assigned in the engine's init callback and reused for every later focus request and release.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;

    Context context;

    private SharedPreferences loadPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * True when wired headphones, a wired headset or a Bluetooth A2DP device is present; below
     * Android 6 the loop is skipped, so it returns false.
     */
    private boolean hasHeadset() {
        boolean hasHeadset = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] adis = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo adi : adis) {
                if (adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    hasHeadset = true;
                    break;
                }
            }
        }
        return hasHeadset;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pack = sbn.getPackageName();
        String ticker = "";
        Bundle extras = sbn.getNotification().extras;
        String notificationTitle = extras.getString(Notification.EXTRA_TITLE);
        String notificationText = extras.getString(Notification.EXTRA_TEXT);
        Log.d(TAG, "TTS1 bg notification title: " + notificationTitle);
        Log.d(TAG, "TTS1 bg notification text: " + notificationText);
        // EXTRA_TEXT is read again as a CharSequence, because getString returns null when the
        // stored value is not a String, such as styled text.
        if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            ticker = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }else{
            // Falls back to the title when there is no text; ticker may then be null, which the
            // next check handles.
            ticker = notificationTitle;
        }

        if (ticker != null && !ticker.equals("")) {

            Log.d(TAG, "TTS1 bg notification msg: " + ticker);

            // Only this app's notifications are read, and status messages from the foreground
            // service are skipped by prefix, such as "GPS (14:05): ..." from sendLocationUpdate
            // and "Background service".
            if ((pack.equals("ru.cynevio.majordroid")) && (!ticker.startsWith("GPS: ")) && (!ticker.startsWith("GPS (")) && (!ticker.startsWith("Background service")) && (!ticker.startsWith("Starting GPS tracking...")) && (!ticker.startsWith("GPS tracking blocked.")) && (!ticker.startsWith("Обновление сведений о вашем местоположени")) && (!ticker.startsWith("Нажмите, чтобы получить дополнительные данные или выключить приложение."))) {

                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                SharedPreferences sPreferences = loadPreferences();
                if (sPreferences.getString("tts_notification_enable", "off").equals("on")) {
                    Log.d(TAG, "tts_notification_enable is ON");
                    boolean hasHeadset = false;
                    // With handsfree on, speech needs a headset; with it off, speech always goes
                    // ahead.
                    if (sPreferences.getString("tts_notification_handsfree", "off").equals("on")) {
                        hasHeadset = hasHeadset();
                    } else {
                        hasHeadset = true;
                    }

                    if (hasHeadset) {
                        Log.d(TAG, "play TTS1 is ON");

                        // The engine can speak only after init succeeds, so the first text is
                        // captured in txtSpeech and spoken from onInit.
                        if (tts == null) {
                            final String txtSpeech = ticker;
                            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                                @Override
                                public void onInit(int status) {
                                    if (status == TextToSpeech.SUCCESS) {
                                        // Tries the device locale first and switches to Russian
                                        // when data for it is missing or unsupported.
                                        int result = tts.setLanguage(Locale.getDefault());
                                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                            Log.d(TAG, "TTS1 Language is not supported: " + Locale.getDefault());
                                            tts.setLanguage(new Locale("ru"));
                                        }
                                        HashMap<String, String> speechParams = new HashMap();
                                        focusListener = new AudioManager.OnAudioFocusChangeListener() {

                                            @Override
                                            public void onAudioFocusChange(int focusChange) {
                                            }

                                        };
                                        speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                                        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "test");
                                        Log.d(TAG, "TTS1 new Trying to say: " + txtSpeech);

                                        // Transient focus with ducking lowers other audio during
                                        // the utterance; the completion listener releases it.
                                        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                                        // Here this is the OnInitListener, so the utterance id is
                                        // that object's hash code.
                                        String utteranceId = this.hashCode() + "";
                                        // QUEUE_ADD appends to speech already in progress rather
                                        // than cutting it off.
                                        tts.speak(txtSpeech, TextToSpeech.QUEUE_ADD, null, utteranceId);
                                    }
                                }
                            });

                            // Set right after the engine is created, so it also covers utterances
                            // spoken later in the else branch.
                            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                @Override
                                public void onUtteranceCompleted(String arg0) {
                                    audioManager.abandonAudioFocus(focusListener);
                                }
                            });
                        } else {
                            HashMap<String, String> speechParams = new HashMap();
                            speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "test");
                            Log.d(TAG, "TTS1 old Trying to say: " + ticker);
                            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                            // Here this is the listener service itself, so the id differs from the
                            // one used in onInit.
                            String utteranceId = this.hashCode() + "";
                            tts.speak(ticker, TextToSpeech.QUEUE_ADD, null, utteranceId);

                        }
                    }
                } else {
                    Log.d(TAG, "TTS is off");
                }
            }
        }
    }
}
