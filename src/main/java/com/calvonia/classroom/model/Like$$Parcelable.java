/*
 * Carries a Like through an Android Parcel. writeToParcel and CREATOR start a fresh
 * IdentityCollection for the static write and read. These exchange an identity key, followed on
 * first sight of an instance by is_like and count, in that order.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Like$$Parcelable
    implements Parcelable, ParcelWrapper<Like>
{

    private Like like;

    /**
     * Android finds this static field by name when unmarshalling.
     */
    public static final android.os.Parcelable.Creator<Like$$Parcelable> CREATOR = new android.os.Parcelable.Creator<Like$$Parcelable>() {


        public Like$$Parcelable createFromParcel(Parcel parcel) {
            return new Like$$Parcelable(Like$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Like$$Parcelable[] newArray(int size) {
            return new Like$$Parcelable[size] ;
        }

    };

    public Like$$Parcelable(Like like) {
        this.like = like;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(like, parcel, flags, new IdentityCollection());
    }

    /**
     * Other wrappers can call this with their own identityMap, so a Like referenced twice in one
     * stream is written only once.
     */
    public static void write(Like like, Parcel parcel, int flags, IdentityCollection identityMap) {
        // An already written instance is stored only as a reference to its key
        int identity = identityMap .getKey(like);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            parcel .writeInt(identityMap .put(like));
            // true goes out as 1 and false as 0.
            parcel .writeInt((like .is_like)?1:0);
            parcel .writeInt(like .count);
        }
    }

    public int describeContents() {
        return 0;
    }

    public Like getParcel() {
        return like;
    }

    /**
     * A known key returns the instance read earlier. A reserved key means that instance is still
     * being built, and reading fails with an exception.
     */
    public static Like read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Like) identityMap .get(identity));
        }
        int generatedIdentity = identityMap .reserve();
        Like like = new Like();
        identityMap .put(generatedIdentity, like);
        // Only 1 reads back as true.
        like.is_like = (parcel .readInt() == 1);
        like.count = parcel .readInt();
        identityMap .put(identity, like);
        return like;
    }

}
