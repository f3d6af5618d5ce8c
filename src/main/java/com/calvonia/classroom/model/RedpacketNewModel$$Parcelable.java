/*
 * Wraps a RedpacketNewModel as an Android Parcelable through Parceler's IdentityCollection, so
 * each instance is written once and any later reference to it is written as its identity key
 * alone. write and read must handle the same eight fields in the same order, because the parcel
 * carries no field names.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class RedpacketNewModel$$Parcelable implements Parcelable, ParcelWrapper<RedpacketNewModel> {
    private RedpacketNewModel redpacketNewModel;

    /**
     * createFromParcel starts a fresh IdentityCollection for each unparcel, just as writeToParcel
     * starts a fresh one for each write.
     */
    public static final Creator<RedpacketNewModel$$Parcelable> CREATOR = new Creator<RedpacketNewModel$$Parcelable>() {
        public RedpacketNewModel$$Parcelable createFromParcel(Parcel parcel) {
            return new RedpacketNewModel$$Parcelable(RedpacketNewModel$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public RedpacketNewModel$$Parcelable[] newArray(int size) {
            return new RedpacketNewModel$$Parcelable[size];
        }
    };

    public RedpacketNewModel$$Parcelable(RedpacketNewModel model) {
        this.redpacketNewModel = model;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(redpacketNewModel, parcel, flags, new IdentityCollection());
    }

    public static void write(RedpacketNewModel model, Parcel parcel, int flags, IdentityCollection identityCollection) {
        // getKey gives -1 for an instance not yet written. A repeat instance writes only its key:
        // writing the same model twice with one collection emits the key and eight values, then
        // the key again.
        int identity = identityCollection.getKey(model);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(model));
            parcel.writeInt(model.available_count);
            parcel.writeString(model.sender_headimgurl);
            parcel.writeString(model.sender_nickname);
            parcel.writeInt(model.total_count);
            parcel.writeInt(model.total_fee);
            parcel.writeString(model.description);
            parcel.writeInt(model.available_fee);
            parcel.writeString(model.state);
        }
    }

    public int describeContents() {
        return 0;
    }

    public RedpacketNewModel getParcel() {
        return redpacketNewModel;
    }

    public static RedpacketNewModel read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (RedpacketNewModel)identityCollection.get(identity);
            }
        } else {
            // The new model is registered under a freshly reserved key before its fields are read,
            // then stored again under the key read from the parcel once filled, so later
            // references carrying that key return this same object.
            int realIdentity = identityCollection.reserve();
            RedpacketNewModel model = new RedpacketNewModel();
            identityCollection.put(realIdentity, model);
            // The read order mirrors write exactly; changing one side without the other shifts
            // every later value.
            model.available_count = parcel.readInt();
            model.sender_headimgurl = parcel.readString();
            model.sender_nickname = parcel.readString();
            model.total_count = parcel.readInt();
            model.total_fee = parcel.readInt();
            model.description = parcel.readString();
            model.available_fee = parcel.readInt();
            model.state = parcel.readString();
            identityCollection.put(identity, model);
            return model;
        }
    }
}
