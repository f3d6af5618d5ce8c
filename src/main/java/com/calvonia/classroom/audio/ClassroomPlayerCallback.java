/*
 * Passes engine cancel and error events on to the base AudioPlayer callback only while
 * isCurrentPlayer reports true, so events arriving for a superseded playback are dropped. On
 * success it does not call the base onSuccess; instead it releases the item through the loader and
 * reports onStop to the listener, passing the loader's current item.
 */
package com.calvonia.classroom.audio;

import com.calvonia.classroom.model.IMMessage;
import com.calvonia.media.upload.AudioEngine;
import com.calvonia.media.player.AudioItem;
import com.calvonia.media.player.AudioPlayer;

class ClassroomPlayerCallback extends AudioPlayer<IMMessage>.Callback {
    final ClassroomAudioLoader loader;

    ClassroomPlayerCallback(ClassroomAudioLoader audioLoader, AudioEngine engine, AudioItem audioItem) {
        audioLoader.super(engine, audioItem);
        loader = audioLoader;
    }

    @Override
    public void onCancel() {
        if (!isCurrentPlayer())
            return;
        super.onCancel();
    }

    @Override
    public void onError(String errmsg) {
        if (!isCurrentPlayer())
            return;
        super.onError(errmsg);
    }

    @Override
    public void onSuccess() {
        if (!isCurrentPlayer())
            return;
        loader.release(item);
        if (listener != null) {
            listener.onStop(loader.item);
        }
    }
}
