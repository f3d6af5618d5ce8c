/*
 * Carries a LikeMsg through an Android Parcel as an identity key. On first sight of the instance,
 * the key is followed by three strings in the order lecture_id, account_id, message_id.
 * writeToParcel and CREATOR each start a fresh IdentityCollection, and read must take the strings
 * in the same order write puts them.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LikeMsg$$Parcelable
    implements Parcelable, ParcelWrapper<LikeMsg>
{

    private LikeMsg likeMsg;

    /**
     * Android finds this static field by name when unmarshalling; each call starts with an empty
     * identity map.
     */
    public static final android.os.Parcelable.Creator<LikeMsg$$Parcelable> CREATOR = new android.os.Parcelable.Creator<LikeMsg$$Parcelable>() {


        public LikeMsg$$Parcelable createFromParcel(Parcel parcel) {
            return new LikeMsg$$Parcelable(LikeMsg$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public LikeMsg$$Parcelable[] newArray(int size) {
            return new LikeMsg$$Parcelable[size] ;
        }

    };

    public LikeMsg$$Parcelable(LikeMsg likeMsg) {
        this.likeMsg = likeMsg;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(likeMsg, parcel, flags, new IdentityCollection());
    }

    /**
     * Passing an outer identityMap lets a LikeMsg shared inside a larger stream be written only
     * once.
     */
    public static void write(LikeMsg likeMsg, Parcel parcel, int flags, IdentityCollection identityMap) {
        // An already written instance is stored only as a reference to its key
        int identity = identityMap .getKey(likeMsg);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            parcel .writeInt(identityMap .put(likeMsg));
            // Parcel.writeString accepts null and readString gives null back, so unset ids survive
            // the trip.
            parcel .writeString(likeMsg .lecture_id);
            parcel .writeString(likeMsg .account_id);
            parcel .writeString(likeMsg .message_id);
        }
    }

    public int describeContents() {
        return 0;
    }

    public LikeMsg getParcel() {
        return likeMsg;
    }

    /**
     * A reserved key means the instance is still being built higher up this read. That loop cannot
     * be resolved, so an exception is thrown.
     */
    public static LikeMsg read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((LikeMsg) identityMap .get(identity));
        }
        int generatedIdentity = identityMap .reserve();
        LikeMsg likeMsg = new LikeMsg();
        identityMap .put(generatedIdentity, likeMsg);
        likeMsg.lecture_id = parcel .readString();
        likeMsg.account_id = parcel .readString();
        likeMsg.message_id = parcel .readString();
        identityMap .put(identity, likeMsg);
        return likeMsg;
    }

}
