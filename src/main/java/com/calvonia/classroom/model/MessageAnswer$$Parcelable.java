/*
 * Flattens a MessageAnswer into an Android Parcel and rebuilds it, wrapping the instance so it can
 * travel as a Parcelable. write emits an identity key followed by the four string fields, and read
 * takes them back in the same order. An IdentityCollection shared across one write or read pass
 * turns a repeated instance into a bare key. Any change to the field order in write must be
 * mirrored in read, or every later value is misread.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MessageAnswer$$Parcelable
    implements Parcelable, ParcelWrapper<com.calvonia.classroom.model.MessageAnswer>
{

    private com.calvonia.classroom.model.MessageAnswer messageAnswer;
    /**
     * Each createFromParcel starts a fresh IdentityCollection, so identity keys only resolve
     * within one parcel.
     */
    public static final Creator<MessageAnswer$$Parcelable> CREATOR = new Creator<MessageAnswer$$Parcelable>() {


        public MessageAnswer$$Parcelable createFromParcel(Parcel parcel) {
            return new MessageAnswer$$Parcelable(com.calvonia.classroom.model.MessageAnswer$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public MessageAnswer$$Parcelable[] newArray(int i) {
            return new MessageAnswer$$Parcelable[i];
        }

    }
    ;

    public MessageAnswer$$Parcelable(com.calvonia.classroom.model.MessageAnswer messageAnswer1) {
        messageAnswer = messageAnswer1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(messageAnswer, parcel, i, new IdentityCollection());
    }

    public static void write(com.calvonia.classroom.model.MessageAnswer messageAnswer1, Parcel parcel, int i, IdentityCollection identityMap) {
        // A key other than -1 means this instance was already written in this pass, so only its
        // key is emitted as a back-reference.
        int j = identityMap.getKey(messageAnswer1);
        if (j != -1) {
            parcel.writeInt(j);
            return;
        } else {
            parcel.writeInt(identityMap.put(messageAnswer1));
            parcel.writeString(messageAnswer1.account_id);
            parcel.writeString(messageAnswer1.lecture_id);
            parcel.writeString(messageAnswer1.message_id);
            parcel.writeString(messageAnswer1.option_id);
            return;
        }
    }

    public com.calvonia.classroom.model.MessageAnswer getParcel() {
        return messageAnswer;
    }

    public static com.calvonia.classroom.model.MessageAnswer read(Parcel parcel, IdentityCollection identityMap) {
        int i = parcel.readInt();
        if (identityMap.containsKey(i)) {
            if (identityMap.isReserved(i)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.calvonia.classroom.model.MessageAnswer)identityMap.get(i);
            }
        }
        // A slot is reserved and filled before the fields are read, so the new instance is
        // registered while it is still being populated; the finished object is then stored under
        // the key i read from the parcel.
        int j = identityMap.reserve();
        com.calvonia.classroom.model.MessageAnswer messageAnswer1 = new MessageAnswer();
        identityMap.put(j, messageAnswer1);
        messageAnswer1.account_id = parcel.readString();
        messageAnswer1.lecture_id = parcel.readString();
        messageAnswer1.message_id = parcel.readString();
        messageAnswer1.option_id = parcel.readString();
        identityMap.put(i, messageAnswer1);
        return messageAnswer1;
    }
}
