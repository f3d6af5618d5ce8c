/*
 * Writes a RedpacketInfo to an Android Parcel and rebuilds it, acting as the Parceler wrapper for
 * that type. Both directions go through an IdentityCollection that numbers each object, so an
 * instance reached twice is written once and afterwards referenced only by its number. The nested
 * redpack is handled by RedpacketNewModel$$Parcelable with the same collection. write and read
 * must keep the same order: identity, msg, code, fee, then redpack.
 */
package com.calvonia.redpacket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvonia.classroom.model.RedpacketNewModel$$Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class RedpacketInfo$$Parcelable implements Parcelable, ParcelWrapper<RedpacketInfo> {
    private RedpacketInfo redpacketInfo$$0;

    public RedpacketInfo$$Parcelable(RedpacketInfo redpacketInfo$$2) {
        this.redpacketInfo$$0 = redpacketInfo$$2;
    }

    /**
     * Each top-level unparcel starts a fresh IdentityCollection, so identity numbers only mean
     * something within one parcel.
     */
    public static final Creator<RedpacketInfo$$Parcelable> CREATOR = new Creator<RedpacketInfo$$Parcelable>() {
        @Override
        public RedpacketInfo$$Parcelable createFromParcel(Parcel parcel) {
            return new RedpacketInfo$$Parcelable(RedpacketInfo$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public RedpacketInfo$$Parcelable[] newArray(int size) {
            return new RedpacketInfo$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(redpacketInfo$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * An object already in identityMap is written as its identity number alone; otherwise put
     * assigns a new number, which is written ahead of the fields.
     */
    public static void write(RedpacketInfo redpacketInfo, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(redpacketInfo);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(redpacketInfo));
            parcel.writeString(redpacketInfo.msg);
            parcel.writeInt(redpacketInfo.code);
            parcel.writeInt(redpacketInfo.fee);
            RedpacketNewModel$$Parcelable.write(redpacketInfo.redpack, parcel, flags, identityMap);
        }
    }

    @Override
    public RedpacketInfo getParcel() {
        return redpacketInfo$$0;
    }

    public static RedpacketInfo read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (RedpacketInfo) identityMap.get(identity);
        }
        // The new instance is registered before its fields are read, so nested data that points
        // back to it gets this same object instead of a second copy.
        int key = identityMap.reserve();
        RedpacketInfo redpacketInfo = new RedpacketInfo();
        identityMap.put(key, redpacketInfo);
        redpacketInfo.msg = parcel.readString();
        redpacketInfo.code = parcel.readInt();
        redpacketInfo.fee = parcel.readInt();
        redpacketInfo.redpack = RedpacketNewModel$$Parcelable.read(parcel, identityMap);
        // Also stored under the identity read from the parcel, so later references written with
        // that number resolve to this instance.
        identityMap.put(identity, redpacketInfo);
        return redpacketInfo;
    }
}
