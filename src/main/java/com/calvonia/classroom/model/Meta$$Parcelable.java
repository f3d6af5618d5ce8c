/*
 * Copies every field of a Meta to an Android Parcel and back, wrapping the instance as a
 * Parcelable. write puts an identity key first, then each field in one fixed order that differs
 * from Meta's declaration order, and read must take them back in exactly that order because the
 * parcel carries no field names. Booleans travel as ints, the wave_points list travels as a count
 * plus a null marker per element, and limit_money is handed to its own Parcelable support. An
 * IdentityCollection shared through one pass lets a repeated Meta be written once and referenced
 * by key afterwards.
 */
package com.calvonia.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvonia.lecture.model.LiveRecommendModel;

import java.util.ArrayList;
import java.util.List;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Meta$$Parcelable
    implements Parcelable, ParcelWrapper<com.calvonia.classroom.model.Meta>
{

    private com.calvonia.classroom.model.Meta meta;
    /**
     * Each parcel is decoded with a new IdentityCollection, so back-reference keys are only
     * resolved within that parcel.
     */
    public static final Creator<Meta$$Parcelable> CREATOR = new Creator<Meta$$Parcelable>() {


        public Meta$$Parcelable createFromParcel(Parcel parcel) {
            return new Meta$$Parcelable(com.calvonia.classroom.model.Meta$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Meta$$Parcelable[] newArray(int i) {
            return new Meta$$Parcelable[i];
        }

    }
    ;

    public Meta$$Parcelable(com.calvonia.classroom.model.Meta meta1) {
        meta = meta1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(meta, parcel, i, new IdentityCollection());
    }

    public static void write(com.calvonia.classroom.model.Meta meta1, Parcel parcel, int i, IdentityCollection identityMap) {
        // -1 marks an instance not yet seen in this pass; any other value is its key, written
        // alone so the reader returns the instance it already built.
        int j = identityMap.getKey(meta1);
        if (j != -1) {
            parcel.writeInt(j);
            return;
        } else {
            // put registers the instance and returns its new key, which is written before the
            // fields so the reader can cache the object under the same number.
            parcel.writeInt(identityMap.put(meta1));
            // Written through the nested object's own Parcelable support with the caller's flags;
            // read passes Meta$$Parcelable's class loader to locate its type.
            parcel.writeParcelable(meta1.limit_money, i);
            parcel.writeInt(meta1.translateStatus);
            parcel.writeString(meta1.doc_size);
            parcel.writeInt(meta1.lecture_id);
            parcel.writeString(meta1.lecture_mode);
            // -1 stands for a null list, distinct from 0 for an empty one; each element then
            // carries its own marker, -1 for null or 1 followed by the value, so [5, null] becomes
            // 2, 1, 5, -1.
            if (meta1.wave_points == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(meta1.wave_points.size());
                for (java.util.Iterator iterator = meta1.wave_points.iterator(); iterator.hasNext(); ) {
                    Integer integer = (Integer)iterator.next();
                    if (integer == null) {
                        parcel.writeInt(-1);
                    } else {
                        parcel.writeInt(1);
                        parcel.writeInt(integer.intValue());
                    }
                }

            }
            parcel.writeInt(meta1.number);
            parcel.writeString(meta1.doc_url);
            parcel.writeString(meta1.lecture_type);
            parcel.writeString(meta1.doc_name);
            parcel.writeInt(meta1.price);
            // Booleans are stored as 1 or 0 ints; read treats only 1 as true.
            byte byte1;
            if (meta1.threshold_enabled) {
                byte1 = 1;
            } else {
                byte1 = 0;
            }
            parcel.writeInt(byte1);
            parcel.writeInt(meta1.id);
            parcel.writeString(meta1.reply);
            parcel.writeString(meta1.translateMsg);
            parcel.writeString(meta1.songname);
            parcel.writeInt(meta1.liveroom_id);
            parcel.writeString(meta1.choice_model);
            parcel.writeString(meta1.name);
            int k;
            if (meta1.number_enabled) {
                k = 1;
            } else {
                k = 0;
            }
            parcel.writeInt(k);
            parcel.writeInt(meta1.channel_id);
            parcel.writeString(meta1.status);
            parcel.writeString(meta1.thumb_url);
            parcel.writeString(meta1.singername);
            parcel.writeString(meta1.code);
            parcel.writeString(meta1.translationProvider);
            parcel.writeInt(meta1.options_count);
            parcel.writeString(meta1.description);
            parcel.writeString(meta1.title);
            parcel.writeString(meta1.small_avatar_url);
            parcel.writeInt(meta1.check_in_id);
            parcel.writeString(meta1.video_url);
            parcel.writeString(meta1.object_name);
            parcel.writeString(meta1.scope);
            parcel.writeInt(meta1.is_mark);
            parcel.writeString(meta1.deadline);
            parcel.writeInt(meta1.redpack_id);
            parcel.writeString(meta1.doc_ext);
            parcel.writeString(meta1.cover_url);
            parcel.writeString(meta1.play_url);
            parcel.writeString(meta1.src);
            parcel.writeInt(meta1.threshold_price);
            // length is the only long in the sequence, so it must be read with readLong at the
            // matching position.
            parcel.writeLong(meta1.length);
            int l;
            if (meta1.deadline_enabled) {
                l = 1;
            } else {
                l = 0;
            }
            parcel.writeInt(l);
            int i1;
            if (meta1.need_money) {
                i1 = 1;
            } else {
                i1 = 0;
            }
            parcel.writeInt(i1);
            parcel.writeInt(meta1.account_id);
            parcel.writeInt(meta1.money);
            parcel.writeString(meta1.avatar_url);
            parcel.writeInt(meta1.songid);
            return;
        }
    }

    public com.calvonia.classroom.model.Meta getParcel() {
        return meta;
    }

    public static com.calvonia.classroom.model.Meta read(Parcel parcel, IdentityCollection identityMap) {
        // A key already in the map either points to a finished instance, returned as the shared
        // reference, or to a reserved slot whose object is still being built, which is treated as
        // an instance loop and aborts.
        int i = parcel.readInt();
        if (identityMap.containsKey(i)) {
            if (identityMap.isReserved(i)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.calvonia.classroom.model.Meta)identityMap.get(i);
            }
        }
        // Reserving a slot and storing the empty Meta there before reading fields registers the
        // instance before any nested read, such as limit_money, runs.
        int j = identityMap.reserve();
        com.calvonia.classroom.model.Meta meta1 = new Meta();
        identityMap.put(j, meta1);
        // Must stay at the same position as writeParcelable in write; the cast expects the stored
        // object to be of that nested type.
        meta1.limit_money = (LiveRecommendModel.RecommendObj.Meta.LimitMoney)parcel.readParcelable(Meta$$Parcelable.class.getClassLoader());
        meta1.translateStatus = parcel.readInt();
        meta1.doc_size = parcel.readString();
        meta1.lecture_id = parcel.readInt();
        meta1.lecture_mode = parcel.readString();
        // A negative count leaves wave_points null; otherwise k elements are read, each preceded
        // by a marker where any negative value gives a null entry, so 2, 1, 5, -1 yields a list of
        // 5 and null.
        int k = parcel.readInt();
        Object obj = null;
        if (k >= 0) {
            obj = new ArrayList(k);
            for (int l = 0; l < k; l++) {
                Object obj1;
                if (parcel.readInt() < 0) {
                    obj1 = null;
                } else {
                    obj1 = Integer.valueOf(parcel.readInt());
                }
                ((ArrayList) (obj)).add(obj1);
            }

        }
        meta1.wave_points = ((List) (obj));
        meta1.number = parcel.readInt();
        meta1.doc_url = parcel.readString();
        meta1.lecture_type = parcel.readString();
        meta1.doc_name = parcel.readString();
        meta1.price = parcel.readInt();
        boolean flag;
        // Any value other than 1 becomes false, matching the 1/0 encoding in write.
        if (parcel.readInt() == 1) {
            flag = true;
        } else {
            flag = false;
        }
        meta1.threshold_enabled = flag;
        meta1.id = parcel.readInt();
        meta1.reply = parcel.readString();
        meta1.translateMsg = parcel.readString();
        meta1.songname = parcel.readString();
        meta1.liveroom_id = parcel.readInt();
        meta1.choice_model = parcel.readString();
        meta1.name = parcel.readString();
        boolean flag2;
        if (parcel.readInt() == 1) {
            flag2 = true;
        } else {
            flag2 = false;
        }
        meta1.number_enabled = flag2;
        meta1.channel_id = parcel.readInt();
        meta1.status = parcel.readString();
        meta1.thumb_url = parcel.readString();
        meta1.singername = parcel.readString();
        meta1.code = parcel.readString();
        meta1.translationProvider = parcel.readString();
        meta1.options_count = parcel.readInt();
        meta1.description = parcel.readString();
        meta1.title = parcel.readString();
        meta1.small_avatar_url = parcel.readString();
        meta1.check_in_id = parcel.readInt();
        meta1.video_url = parcel.readString();
        meta1.object_name = parcel.readString();
        meta1.scope = parcel.readString();
        meta1.is_mark = parcel.readInt();
        meta1.deadline = parcel.readString();
        meta1.redpack_id = parcel.readInt();
        meta1.doc_ext = parcel.readString();
        meta1.cover_url = parcel.readString();
        meta1.play_url = parcel.readString();
        meta1.src = parcel.readString();
        meta1.threshold_price = parcel.readInt();
        meta1.length = parcel.readLong();
        boolean flag3;
        if (parcel.readInt() == 1) {
            flag3 = true;
        } else {
            flag3 = false;
        }
        meta1.deadline_enabled = flag3;
        boolean flag4;
        if (parcel.readInt() == 1) {
            flag4 = true;
        } else {
            flag4 = false;
        }
        meta1.need_money = flag4;
        meta1.account_id = parcel.readInt();
        meta1.money = parcel.readInt();
        meta1.avatar_url = parcel.readString();
        meta1.songid = parcel.readInt();
        // Storing under i, the key read at the start, lets later back-references in this parcel
        // resolve to this same instance.
        identityMap.put(i, meta1);
        return meta1;
    }
}
