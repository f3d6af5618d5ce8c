package com.calvonia.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps a BaseShareInfoModel for a Parcel through its getters and setters. The fields are written
 * as share_url, share_icon, share_title then share_description, and read in the same order.
 */
public class BaseShareInfoModel$$Parcelable
    implements Parcelable, ParcelWrapper<BaseShareInfoModel>
{

    private BaseShareInfoModel baseShareInfoModel;

    public static final android.os.Parcelable.Creator<BaseShareInfoModel$$Parcelable> CREATOR = new android.os.Parcelable.Creator<BaseShareInfoModel$$Parcelable>() {

        public BaseShareInfoModel$$Parcelable createFromParcel(Parcel parcel) {
            return new BaseShareInfoModel$$Parcelable(BaseShareInfoModel$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public BaseShareInfoModel$$Parcelable[] newArray(int size) {
            return new BaseShareInfoModel$$Parcelable[size] ;
        }

    };

    public BaseShareInfoModel$$Parcelable(BaseShareInfoModel baseShareInfoModel) {
        this.baseShareInfoModel = baseShareInfoModel;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(baseShareInfoModel, parcel, flags, new IdentityCollection());
    }

    /**
     * The first int is the instance key, so an object already written in this parcel becomes a
     * single int reference.
     */
    public static void write(BaseShareInfoModel model, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap .getKey(model);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            parcel .writeInt(identityMap .put(model));
            parcel .writeString(model .getShare_url());
            parcel .writeString(model .getShare_icon());
            parcel .writeString(model .getShare_title());
            parcel .writeString(model .getShare_description());
        }
    }

    public int describeContents() {
        return 0;
    }

    public BaseShareInfoModel getParcel() {
        return baseShareInfoModel;
    }

    public static BaseShareInfoModel read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((BaseShareInfoModel) identityMap .get(identity));
        }
        int generatedIdentity = identityMap .reserve();
        BaseShareInfoModel model = new BaseShareInfoModel();
        identityMap .put(generatedIdentity, model);
        model.setShare_url(parcel .readString());
        model.setShare_icon(parcel .readString());
        model.setShare_title(parcel .readString());
        model.setShare_description(parcel .readString());
        identityMap .put(identity, model);
        return model;
    }

}
