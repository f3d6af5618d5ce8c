package com.util;

import android.view.View;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Turns clicks on the given views into emitted items. Each click passes the clicked view to the
 * emitter stored by subscribe().
 */
public class ViewClickObservable implements ObservableOnSubscribe<View> {

    private io.reactivex.Emitter<View> emitter;

    public ViewClickObservable(View... views) {
        // With no views, no listeners are set.
        if(views.length <= 0) {
            return;
        }

        for(View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emitter.onNext(v);
                }
            });
        }
    }

    @Override
    public void subscribe(ObservableEmitter<View> e) throws Exception {
        // One instance holds one emitter, so a later call to subscribe() replaces the earlier one.
        emitter = e;
    }
}
