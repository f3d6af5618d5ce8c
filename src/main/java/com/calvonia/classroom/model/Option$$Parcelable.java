/*
 * Moves an Option through an Android Parcel: write emits an identity key, the three booleans
 * can_discuss, can_reward and ppt_open as 1/0 ints, then the rewards list as a count with a marker
 * before each element, and read takes them back in that exact order, which differs from the
 * declaration order in Option. One IdentityCollection per pass maps repeated instances to keys.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Option$$Parcelable
    implements Parcelable, ParcelWrapper<com.calvonia.classroom.model.Option>
{

    private com.calvonia.classroom.model.Option option;
    public static final Creator<Option$$Parcelable> CREATOR = new Creator<Option$$Parcelable>() {


        public Option$$Parcelable createFromParcel(Parcel parcel) {
            return new Option$$Parcelable(com.calvonia.classroom.model.Option$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Option$$Parcelable[] newArray(int i) {
            return new Option$$Parcelable[i];
        }

    }
    ;

    public Option$$Parcelable(com.calvonia.classroom.model.Option option1) {
        option = option1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(option, parcel, i, new IdentityCollection());
    }

    public static void write(com.calvonia.classroom.model.Option option1, Parcel parcel, int i, IdentityCollection identityMap) {
        // Returns early with only the key when this Option was already written in the same pass.
        int j = identityMap.getKey(option1);
        if (j != -1) {
            parcel.writeInt(j);
            return;
        } else {
            parcel.writeInt(identityMap.put(option1));
            int k;
            if (option1.can_discuss) {
                k = 1;
            } else {
                k = 0;
            }
            parcel.writeInt(k);
            int l;
            if (option1.can_reward) {
                l = 1;
            } else {
                l = 0;
            }
            parcel.writeInt(l);
            int i1;
            if (option1.ppt_open) {
                i1 = 1;
            } else {
                i1 = 0;
            }
            parcel.writeInt(i1);
            // -1 encodes a null list; a list [3, null, 7] is written as 3, 1, 3, -1, 1, 7.
            if (option1.rewards == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(option1.rewards.size());
                for (java.util.Iterator iterator = option1.rewards.iterator(); iterator.hasNext(); ) {
                    Integer integer = (Integer)iterator.next();
                    if (integer == null) {
                        parcel.writeInt(-1);
                    } else {
                        parcel.writeInt(1);
                        parcel.writeInt(integer.intValue());
                    }
                }

            }
            return;
        }
    }

    public com.calvonia.classroom.model.Option getParcel() {
        return option;
    }

    public static com.calvonia.classroom.model.Option read(Parcel parcel, IdentityCollection identityMap) {
        int i = parcel.readInt();
        if (identityMap.containsKey(i)) {
            if (identityMap.isReserved(i)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.calvonia.classroom.model.Option)identityMap.get(i);
            }
        }
        // The slot is reserved and filled before any field is read, so the instance is registered
        // while still incomplete.
        int j = identityMap.reserve();
        com.calvonia.classroom.model.Option option1 = new Option();
        identityMap.put(j, option1);
        boolean flag;
        // Only 1 reads as true; the three flags must be read in the write order can_discuss,
        // can_reward, ppt_open.
        if (parcel.readInt() == 1) {
            flag = true;
        } else {
            flag = false;
        }
        option1.can_discuss = flag;
        boolean flag1;
        if (parcel.readInt() == 1) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        option1.can_reward = flag1;
        boolean flag2;
        if (parcel.readInt() == 1) {
            flag2 = true;
        } else {
            flag2 = false;
        }
        option1.ppt_open = flag2;
        // j is reused to hold the list count; the reserved key has already been consumed by the
        // put above.
        j = parcel.readInt();
        Object obj = null;
        // A negative count leaves rewards null; each element marker below zero becomes a null
        // entry, so 3, 1, 3, -1, 1, 7 reads back as [3, null, 7].
        if (j >= 0) {
            obj = new ArrayList(j);
            for (int k = 0; k < j; k++) {
                Object obj1;
                if (parcel.readInt() < 0) {
                    obj1 = null;
                } else {
                    obj1 = Integer.valueOf(parcel.readInt());
                }
                ((ArrayList) (obj)).add(obj1);
            }

        }
        option1.rewards = ((ArrayList) (obj));
        // Caching under the key read first lets later references to this Option in the same parcel
        // return this object.
        identityMap.put(i, option1);
        return option1;
    }
}
