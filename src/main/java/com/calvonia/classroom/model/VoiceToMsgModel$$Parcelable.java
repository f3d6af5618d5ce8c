/*
 * Wraps a VoiceToMsgModel as an Android Parcelable via Parceler, writing an identity key and then
 * provider and translation, and reading them back in the same order. A shared IdentityCollection
 * lets an instance already seen in the same write be written as its key alone and come back as the
 * same object on read.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class VoiceToMsgModel$$Parcelable implements Parcelable, ParcelWrapper<VoiceToMsgModel> {
    private VoiceToMsgModel voiceToMsgModel;

    public static final Creator<VoiceToMsgModel$$Parcelable> CREATOR = new Creator<VoiceToMsgModel$$Parcelable>() {
        public VoiceToMsgModel$$Parcelable createFromParcel(Parcel parcel) {
            return new VoiceToMsgModel$$Parcelable(VoiceToMsgModel$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public VoiceToMsgModel$$Parcelable[] newArray(int size) {
            return new VoiceToMsgModel$$Parcelable[size];
        }
    };

    public VoiceToMsgModel$$Parcelable(VoiceToMsgModel model) {
        this.voiceToMsgModel = model;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(voiceToMsgModel, parcel, flags, new IdentityCollection());
    }

    public static void write(VoiceToMsgModel model, Parcel parcel, int flags, IdentityCollection identityCollection) {
        // -1 marks an instance not yet in the collection; only then are its two strings written,
        // after the newly assigned key.
        int identity = identityCollection.getKey(model);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(model));
            parcel.writeString(model.provider);
            parcel.writeString(model.translation);
        }
    }

    public int describeContents() {
        return 0;
    }

    public VoiceToMsgModel getParcel() {
        return voiceToMsgModel;
    }

    public static VoiceToMsgModel read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            // A known key that is still reserved stops unparceling with ParcelerRuntimeException
            // instead of returning an unfinished object; otherwise the earlier instance is shared.
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (VoiceToMsgModel)identityCollection.get(identity);
            }
        } else {
            // The model is registered under a freshly reserved key first, then provider and
            // translation are filled in write order, and finally the parcel's key is mapped to the
            // finished model.
            int realIdentity = identityCollection.reserve();
            VoiceToMsgModel model = new VoiceToMsgModel();
            identityCollection.put(realIdentity, model);
            model.provider = parcel.readString();
            model.translation = parcel.readString();
            identityCollection.put(identity, model);
            return model;
        }
    }
}
