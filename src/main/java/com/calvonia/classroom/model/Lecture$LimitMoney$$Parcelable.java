/*
 * Puts a Lecture.LimitMoney into a Parcel stream and back. It can do this on its own through
 * writeToParcel and CREATOR, or nested inside a Lecture through the static write and read using
 * the Lecture's identity map. The five fields go in one fixed order: money, start_timestamp,
 * expire_renew, expire_timestamp, enabled.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Lecture$LimitMoney$$Parcelable
    implements Parcelable, ParcelWrapper<Lecture.LimitMoney>
{

    private Lecture.LimitMoney limitMoney;

    /**
     * Each rebuild starts its own identity map, so keys from one parcel never match instances from
     * another.
     */
    public static final android.os.Parcelable.Creator<Lecture$LimitMoney$$Parcelable> CREATOR = new android.os.Parcelable.Creator<Lecture$LimitMoney$$Parcelable>() {


        public Lecture$LimitMoney$$Parcelable createFromParcel(Parcel parcel) {
            return new Lecture$LimitMoney$$Parcelable(Lecture$LimitMoney$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Lecture$LimitMoney$$Parcelable[] newArray(int size) {
            return new Lecture$LimitMoney$$Parcelable[size] ;
        }

    };

    public Lecture$LimitMoney$$Parcelable(Lecture.LimitMoney limitMoney) {
        this.limitMoney = limitMoney;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(limitMoney, parcel, flags, new IdentityCollection());
    }

    /**
     * When nested, identityMap is the Lecture's, so a LimitMoney shared by several lectures in one
     * stream is written only once.
     */
    public static void write(Lecture.LimitMoney limitMoney, Parcel parcel, int flags, IdentityCollection identityMap) {
        // An already written instance is stored only as a reference to its key
        int identity = identityMap .getKey(limitMoney);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            parcel .writeInt(identityMap .put(limitMoney));
            parcel .writeInt(limitMoney .money);
            parcel .writeLong(limitMoney .start_timestamp);
            parcel .writeInt(limitMoney .expire_renew);
            parcel .writeLong(limitMoney .expire_timestamp);
            // The boolean travels as an int: true as 1, false as 0.
            parcel .writeInt((limitMoney .enabled)?1:0);
        }
    }

    public int describeContents() {
        return 0;
    }

    public Lecture.LimitMoney getParcel() {
        return limitMoney;
    }

    /**
     * A key already in identityMap returns the earlier instance without reading any fields. A key
     * still reserved means that instance is mid-build, and reading stops with an exception.
     */
    public static Lecture.LimitMoney read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Lecture.LimitMoney) identityMap .get(identity));
        }
        int generatedIdentity = identityMap .reserve();
        Lecture.LimitMoney limitMoney = new Lecture.LimitMoney();
        identityMap .put(generatedIdentity, limitMoney);
        limitMoney.money = parcel .readInt();
        limitMoney.start_timestamp = parcel .readLong();
        limitMoney.expire_renew = parcel .readInt();
        limitMoney.expire_timestamp = parcel .readLong();
        // Only exactly 1 gives true; 0 or any other value gives false.
        limitMoney.enabled = (parcel .readInt() == 1);
        identityMap .put(identity, limitMoney);
        return limitMoney;
    }

}
