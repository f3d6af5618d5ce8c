/*
 * Turns a Lecture into a flat Parcel stream and back, so it can pass wherever Android expects a
 * Parcelable. writeToParcel and CREATOR each start a fresh IdentityCollection and hand it to the
 * static write and read. Those two methods also carry the nested LimitMoney through the same
 * collection. read must take values in exactly the order write puts them, because a Parcel holds
 * no field names.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Lecture$$Parcelable
    implements Parcelable, ParcelWrapper<Lecture>
{

    private Lecture lecture;

    /**
     * Android finds this static field by name to rebuild the wrapper. Each rebuild gets its own
     * identity map, so keys never carry over between separate parcels.
     */
    public static final android.os.Parcelable.Creator<Lecture$$Parcelable> CREATOR = new android.os.Parcelable.Creator<Lecture$$Parcelable>() {


        public Lecture$$Parcelable createFromParcel(Parcel parcel) {
            return new Lecture$$Parcelable(Lecture$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Lecture$$Parcelable[] newArray(int size) {
            return new Lecture$$Parcelable[size] ;
        }

    };

    public Lecture$$Parcelable(Lecture lecture) {
        this.lecture = lecture;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(lecture, parcel, flags, new IdentityCollection());
    }

    /**
     * Callers that nest a Lecture inside a larger object pass their own identityMap, so keys stay
     * unique across the whole stream.
     */
    public static void write(Lecture lecture, Parcel parcel, int flags, IdentityCollection identityMap) {
        // An already written instance is stored only as a reference to its key
        int identity = identityMap .getKey(lecture);
        if (identity != -1) {
            parcel .writeInt(identity);
        } else {
            parcel .writeInt(identityMap .put(lecture));
            // The nested object goes before cover_url, and read takes it back at the same
            // position.
            Lecture$LimitMoney$$Parcelable.write(lecture .limit_money, parcel, flags, identityMap);
            parcel .writeString(lecture .cover_url);
            // -1 marks a null id
            if (lecture .parent_lecture_id == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                // Example: 42 goes out as 1 then 42, while null goes out as -1 alone, so the
                // stream is one int shorter.
                parcel .writeInt(lecture .parent_lecture_id);
            }
            parcel .writeLong(lecture .start_timestamp);
            parcel .writeString(lecture .lecture_mode);
            parcel .writeString(lecture .description);
            parcel .writeString(lecture .chatroom);
            parcel .writeInt(lecture .account_id);
            parcel .writeInt(lecture .money);
            parcel .writeString(lecture .lecture_type);
            parcel .writeString(lecture .qcloud_video_file_id);
            parcel .writeString(lecture .audio_play_url);
            parcel .writeString(lecture .name);
            parcel .writeInt(lecture .audio_length);
            parcel .writeString(lecture .image_mode);
            parcel .writeInt(lecture .id);
            parcel .writeString(lecture .status);
        }
    }

    public int describeContents() {
        return 0;
    }

    public Lecture getParcel() {
        return lecture;
    }

    /**
     * Reads the key that write put first. A key already present returns the earlier instance
     * without reading any fields, so references shared on the write side are shared again here.
     */
    public static Lecture read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity)) {
            // A key still marked reserved means its instance is being built further up this same
            // read.
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Lecture) identityMap .get(identity));
        }
        // The new instance is bound to a reserved key before any field is read. The key taken from
        // the stream is bound to it only once all fields are in.
        int generatedIdentity = identityMap .reserve();
        Lecture lecture = new Lecture();
        identityMap .put(generatedIdentity, lecture);
        lecture.limit_money = Lecture$LimitMoney$$Parcelable.read(parcel, identityMap);
        lecture.cover_url = parcel .readString();
        // A negative flag yields null and skips the second read; any other flag is followed by the
        // value.
        lecture.parent_lecture_id = (parcel .readInt() < 0)?null:Integer.valueOf(parcel .readInt());
        lecture.start_timestamp = parcel .readLong();
        lecture.lecture_mode = parcel .readString();
        lecture.description = parcel .readString();
        lecture.chatroom = parcel .readString();
        lecture.account_id = parcel .readInt();
        lecture.money = parcel .readInt();
        lecture.lecture_type = parcel .readString();
        lecture.qcloud_video_file_id = parcel .readString();
        lecture.audio_play_url = parcel .readString();
        lecture.name = parcel .readString();
        lecture.audio_length = parcel .readInt();
        lecture.image_mode = parcel .readString();
        lecture.id = parcel .readInt();
        lecture.status = parcel .readString();
        identityMap .put(identity, lecture);
        return lecture;
    }

}
