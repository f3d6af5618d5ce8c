package com.calvonia.classroom.audio;

import android.text.TextUtils;

import com.calvonia.classroom.model.IMMessage;
import com.calvonia.media.player.AudioItem;

/**
 * Adapts an IMMessage to the AudioItem interface that the player works with.
 */
public class IMMessageMediaItem implements AudioItem {
    private IMMessage message;

    public IMMessageMediaItem(IMMessage message) {
        this.message = message;
    }

    public IMMessage getMessage() {
        return this.message;
    }

    @Override
    public String getUrl() {
        // A non-empty save path takes priority, so a message stored on disk plays from there; a
        // null or empty path falls back to the meta play URL.
        String savePath = this.message.getSavePath();
        if (!TextUtils.isEmpty(savePath)) {
            return savePath;
        }
        return this.message.getMeta().getPlay_url();
    }

    @Override
    public int getId() {
        return this.message.getId();
    }

    @Override
    public boolean isSameAs(AudioItem audioItem) {
        // Two items match only when both the message id and the meta song id are equal; any
        // AudioItem of another class never matches.
        if (IMMessageMediaItem.class.isInstance(audioItem)) {
            IMMessage iMMessage = ((IMMessageMediaItem) audioItem).getMessage();
            if (this.message.getId() == iMMessage.getId()
                    && this.message.getMeta().getSongid() == iMMessage.getMeta().getSongid())
                return true;
        }
        return false;
    }
}
