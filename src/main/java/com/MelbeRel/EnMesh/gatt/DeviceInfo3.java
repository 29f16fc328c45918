/*
 * Parcelable value for one iBeacon setting; the fields are read back in exactly the order
 * writeToParcel writes them.
 */
package com.MelbeRel.EnMesh.gatt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One iBeacon entry of a mesh node: whether it advertises, its UUID, the node's location, a name,
 * the advertised text, major and minor, and the MAC of the node that sends it.
 */
public class DeviceInfo3 implements Parcelable {
    public boolean advertising;
    public String uuid;
    public String location;
    public String name;
    public String text;
    public int major;
    public int minor;
    public String targetMac;

    public DeviceInfo3(boolean advertising, String uuid, String location, String name, String text,
                       int major, int minor, String targetMac) {
        this.advertising = advertising;
        this.uuid = uuid;
        this.location = location;
        this.name = name;
        this.text = text;
        this.major = major;
        this.minor = minor;
        this.targetMac = targetMac;
    }

    protected DeviceInfo3(Parcel in) {
        // Arguments are evaluated left to right, so the first int read is the advertising flag
        // (nonzero is true) and the strings and ints follow in write order; adding a field means
        // changing both sides at the same position.
        this(in.readInt() != 0, in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(advertising ? 1 : 0);
        dest.writeString(uuid);
        dest.writeString(location);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(targetMac);
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written.
        return 0;
    }

    /**
     * Required by Parcelable under this exact name; newArray sizes the array when a list or array
     * of entries is unparceled.
     */
    public static final Creator<DeviceInfo3> CREATOR = new Creator<DeviceInfo3>() {
        @Override
        public DeviceInfo3 createFromParcel(Parcel in) {
            return new DeviceInfo3(in);
        }

        @Override
        public DeviceInfo3[] newArray(int size) {
            return new DeviceInfo3[size];
        }
    };
}
