/*
 * Parcelable holder for one node's firmware row. writeToParcel and the Parcel constructor must
 * keep the same field order, or every field after a mismatch is read from the wrong slot.
 */
package com.MelbeRel.EnMesh.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One node in the firmware lists: its name, the version text shown for it, its status code, its
 * MAC and model, whether a newer firmware can be installed, its device type and the new version.
 */
public class FirmwareItem implements Parcelable {
    public String deviceName;
    public String versionLabel;
    public int status;
    public String mac;
    public String model;
    public boolean upgradable;
    public int role;
    public int newFirmwareVersion;

    public FirmwareItem(String deviceName, String versionLabel, int status, String mac, String model,
                        boolean upgradable, int role, int newFirmwareVersion) {
        this.deviceName = deviceName;
        this.versionLabel = versionLabel;
        this.status = status;
        this.mac = mac;
        this.model = model;
        this.upgradable = upgradable;
        this.role = role;
        this.newFirmwareVersion = newFirmwareVersion;
    }

    protected FirmwareItem(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in the constructor's
        // parameter order, which is the order writeToParcel writes them; the boolean travels as an
        // int, and nonzero means true.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.readInt() != 0, in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(versionLabel);
        dest.writeInt(status);
        dest.writeString(mac);
        dest.writeString(model);
        dest.writeInt(upgradable ? 1 : 0);
        dest.writeInt(role);
        dest.writeInt(newFirmwareVersion);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcel looks up this static field by the name CREATOR to rebuild items, including whole
     * arrays through newArray.
     */
    public static final Creator<FirmwareItem> CREATOR = new Creator<FirmwareItem>() {
        @Override
        public FirmwareItem createFromParcel(Parcel in) {
            return new FirmwareItem(in);
        }

        @Override
        public FirmwareItem[] newArray(int size) {
            return new FirmwareItem[size];
        }
    };
}
