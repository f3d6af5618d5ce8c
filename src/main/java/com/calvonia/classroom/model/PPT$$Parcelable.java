/*
 * Moves a PPT through an Android Parcel as an identity key followed by id, ppt_url and
 * small_ppt_url. Unlike the other wrappers, read does not assign fields on an empty object; it
 * builds the PPT in one call through PPT.create after reading all three values.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PPT$$Parcelable
    implements Parcelable, ParcelWrapper<com.calvonia.classroom.model.PPT>
{
	private com.calvonia.classroom.model.PPT ppt;
	public static final Creator<PPT$$Parcelable> CREATOR = new Creator<PPT$$Parcelable>() {


		public PPT$$Parcelable createFromParcel(Parcel parcel) {
			return new PPT$$Parcelable(PPT$$Parcelable.read(parcel, new IdentityCollection()));
		}

		public PPT$$Parcelable[] newArray(int i) {
			return new PPT$$Parcelable[i];
		}

	}
	;

	public PPT$$Parcelable(com.calvonia.classroom.model.PPT ppt1) {
		ppt = ppt1;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int i) {
		write(ppt, parcel, i, new IdentityCollection());
	}

	public static void write(com.calvonia.classroom.model.PPT ppt1, Parcel parcel, int i, IdentityCollection identityMap) {
		int j = identityMap.getKey(ppt1);
		// A key other than -1 means this PPT was already written in this pass, so only the key
		// goes out.
		if (j != -1) {
			parcel.writeInt(j);
			return;
		} else {
			parcel.writeInt(identityMap.put(ppt1));
			parcel.writeInt(ppt1.id);
			parcel.writeString(ppt1.ppt_url);
			parcel.writeString(ppt1.small_ppt_url);
			return;
		}
	}

	public com.calvonia.classroom.model.PPT getParcel() {
		return ppt;
	}

	public static com.calvonia.classroom.model.PPT read(Parcel parcel, IdentityCollection identityMap) {
		int i = parcel.readInt();
		if (identityMap.containsKey(i)) {
			if (identityMap.isReserved(i)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.calvonia.classroom.model.PPT)identityMap.get(i);
			}
		}
		int j = identityMap.reserve();
		// Java evaluates arguments left to right, so the int and the two strings are read in the
		// same order write produced them.
		com.calvonia.classroom.model.PPT ppt1 = PPT.create(parcel.readInt(), parcel.readString(), parcel.readString());
		// Both the reserved slot and key i are filled only after construction, so nothing can
		// refer back to this instance while it is built.
		identityMap.put(j, ppt1);
		identityMap.put(i, ppt1);
		return ppt1;
	}
}
