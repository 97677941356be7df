/*
 * Shows the dialer as one article whose tag 3 reads "1" while a call is active, and turns button
 * presses into VoIP actions. action starts or ends calls and registers this plug-in as the
 * listener. The listener callbacks then refresh or close the dialog and start or stop a looping
 * dialer sound. The sound is owned by the single player field, which stopSound always releases
 * before a new sound starts.
 */
package com.cybetec.plugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.cybetec.R;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.voip.VoIPManager;
import com.cybetec.util.Utils;
import com.sinch.android.rtc.calling.Call;

import java.util.List;

/**
 * Creates and set articles to use on the container phone dialer.
 */
public class GMPlugInDialer extends GMPlugIn implements VoIPManager.CallChangeListener {
    // A data article with the state of interface in tag 3 ("1" while in a call)

    private ExternalData data;

    /**
     * Null whenever no sound is playing; only playSound sets it, and stopSound clears it.
     */
    private MediaPlayer player;

    @Override
    public boolean overrideClickFocus() {
        return true;
    }

    /**
     * Get the articles to add to page. In this case only one data that describes the current
     * state of the phone data.
     */
    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        // The article is created and registered once, then reused, so its id stays the same across
        // page refreshes.
        if (data == null) {
            data = new ExternalData(ExternalManagers.getNextArticleId()) {
                @Override
                protected String getExternalTagData(int index) {
                    switch (index) {
                        case 3:
                            return getVoIP().inCall() ? "1" : null;
                    }
                    return null;
                }
            };
            ExternalManagers.addExternalData(data);
        }
        List datas = Utils.createList(data);

        return new GetArticlesResult(datas);
    }

    @Override
    public void action(String baseId, String plugInParam, int page) {
        // Parameter "2" is the close or hang-up button: it ends an active call and its sound, and
        // otherwise just closes the dialog.
        if ("2".equals(plugInParam)) {
            if (getVoIP().inCall()) {
                getVoIP().hangUp();
                stopSound();
            } else {
                getUI().closeDialogs(false);
            }
        } else {
            // Any other parameter toggles the call: it hangs up if a call is active, or dials the
            // parameter as the number. If the parameter is null, a built-in number is dialled.
            if (getVoIP().inCall()) {
                getVoIP().hangUp();
            } else {
                String phone = plugInParam;
                if (phone == null) {
                    phone = "+46000000000";
                }
                getVoIP().callPhone(phone, this);
            }
        }
    }

    @Override
    public void onCallChanged(Call call) {
        // A non-null call means a call was started or changed, so the dialog is redrawn and the
        // dialer sound plays until the call is established. A null call means the call ended. The
        // getUI() checks cover callbacks that arrive when no UI is attached.
        if (call != null) {
            if (getUI() != null) {
                getUI().refreshDialogPage();
            }
            playSound();
        } else {
            if (getUI() != null) {
                getUI().closeDialogs(false);
            }
            stopSound();
        }
    }

    @Override
    public void onCallEstablished() {
        stopSound();
    }

    /**
     * We use the call button as state for both buttons in dialer
     */
    @Override
    public boolean isButtonFocused(String articleId, String plugInParam) {
        // Both buttons use the same focus state: they are focused exactly while a call is active.
        return getVoIP().inCall();
    }

    private VoIPManager getVoIP() {
        return GaiaApp.module().getVoIP();
    }

    private void playSound() {
        // Any earlier player is released first, so two players never exist at once.
        stopSound();
        Context context = GaiaApp.module().getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the audio attributes send the sound to the voice-call stream with
            // a newly generated audio session.
            player = MediaPlayer.create(context, R.raw.dialer, new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            player = MediaPlayer.create(context, R.raw.dialer);
        }
        // MediaPlayer.create returns null when the player cannot be prepared, and then no sound
        // plays.
        if (player != null) {
            try {
                player.setLooping(true);
                player.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void stopSound() {
        if (player != null) {
            // The player is reset and released so its resources are freed, then cleared so a
            // second call does nothing.
            player.reset();
            player.release();
            player = null;
        }
    }

}
