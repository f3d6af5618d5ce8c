/*
 * Holds a provider name and translation text, parcelled by VoiceToMsgModel$$Parcelable.
 */
package com.calvonia.classroom.model;

import org.parceler.Parcel;

@Parcel
public class VoiceToMsgModel {

    public String provider;
    public String translation;

}
