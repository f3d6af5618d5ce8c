/*
 * Parceler wrapper that carries a BaseAccountModel through an Android Parcel. CREATOR and
 * writeToParcel each start a fresh IdentityCollection and delegate to the static read and write.
 * Those two can also be called with a shared collection when the model sits inside a larger object
 * graph. An instance written twice is sent in full once and afterwards as its identity number
 * only.
 */
package com.calvonia.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

@SuppressWarnings("unchecked")
public class BaseAccountModel$$Parcelable
    implements Parcelable, ParcelWrapper<com.calvonia.base.model.BaseAccountModel>
{
    private com.calvonia.base.model.BaseAccountModel baseAccountModel$$0;
    public final static Creator<BaseAccountModel$$Parcelable> CREATOR = new Creator<BaseAccountModel$$Parcelable>() {
        public BaseAccountModel$$Parcelable createFromParcel(Parcel parcel) {
            return new BaseAccountModel$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public BaseAccountModel$$Parcelable[] newArray(int size) {
            return new BaseAccountModel$$Parcelable[size] ;
        }
    }
    ;

    public BaseAccountModel$$Parcelable(com.calvonia.base.model.BaseAccountModel baseAccountModel$$2) {
        baseAccountModel$$0 = baseAccountModel$$2;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(baseAccountModel$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * Layout per instance: the identity int, then sex, id, small_avatar_url, avatar_url, nickname,
     * and telephone_validate as 1 or 0. For example, one account written twice under one
     * collection gives the full record under identity k, then just k, and read must consume the
     * fields in exactly this order.
     */
    public static void write(com.calvonia.base.model.BaseAccountModel baseAccountModel, Parcel parcel, int flags, IdentityCollection identityCollection) {
        int identity = identityCollection.getKey(baseAccountModel);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(baseAccountModel));
            parcel.writeInt(baseAccountModel.sex);
            parcel.writeInt(baseAccountModel.id);
            parcel.writeString(baseAccountModel.small_avatar_url);
            parcel.writeString(baseAccountModel.avatar_url);
            parcel.writeString(baseAccountModel.nickname);
            parcel.writeInt(baseAccountModel.telephone_validate ? 1 : 0);
        }
    }

    public com.calvonia.base.model.BaseAccountModel getParcel() {
        return baseAccountModel$$0;
    }

    public static com.calvonia.base.model.BaseAccountModel read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        // When containsKey(identity) holds, no fields follow in the parcel. If isReserved(identity) is also true,
        // reading stops with ParcelerRuntimeException; otherwise get(identity) is returned.
        if (identityCollection.containsKey(identity)) {
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.calvonia.base.model.BaseAccountModel) identityCollection.get(identity));
        }
        // Reserving a key before the object is built marks it as under construction, which is what
        // the isReserved check above detects.
        int key = identityCollection.reserve();
        // Java evaluates the arguments left to right, so the reads follow the write order sex, id,
        // small_avatar_url, avatar_url, nickname; the flag is read afterwards because the factory
        // does not take it.
        com.calvonia.base.model.BaseAccountModel baseAccountModel = BaseAccountModel.create(parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString());
        identityCollection.put(key, baseAccountModel);
        baseAccountModel.telephone_validate = (parcel.readInt() == 1);
        // Registering under the sender's identity lets later references carrying that number
        // resolve to this same object.
        identityCollection.put(identity, baseAccountModel);
        return baseAccountModel;
    }

    public int describeContents() {
        // 0 means the parcel content holds no file descriptors.
        return  0;
    }

}
