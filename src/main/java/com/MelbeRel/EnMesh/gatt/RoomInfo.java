/*
 * Parcelable record for one mesh node shown on the node screens. It mixes plain fields with nested
 * data: the node record travels as a Parcelable, and the client and guest lists as Java-serialized
 * ArrayLists. The Parcel constructor reads every field in the exact order writeToParcel writes it,
 * so both must change together.
 */
package com.MelbeRel.EnMesh.gatt;

import android.os.Parcel;
import android.os.Parcelable;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * One mesh node as the node screens show it: its name, device type, signal level (0 good, 1 fair,
 * 2 weak), whether it is the master, its role and connection, MACs, RSSI, the node record it came
 * from, its clients and guests, firmware, uplink and model.
 */
public class RoomInfo implements Parcelable {
    public String name;
    public int type;
    public int signalLevel;
    public boolean isMaster;
    public String role;
    public String connectionType;
    public String meshMac;
    public String mac;
    public int rssi;
    /**
     * Written with writeParcelable, so MeshNodeInfo must be Parcelable; writeParcelable also
     * accepts null.
     */
    public MeshHttpConnector.MeshNodeInfo node;
    /**
     * Both lists go through Java serialization, so every DeviceDetail in them must be Serializable
     * or writing the parcel fails.
     */
    public ArrayList<MeshHttpConnector.DeviceDetail> clients;
    public ArrayList<MeshHttpConnector.DeviceDetail> guests;
    public String firmwareVersion;
    public String uplink;
    public String model;

    public RoomInfo(String name, int type, int signalLevel, boolean isMaster, String role, String connectionType,
                    String meshMac, String mac, int rssi, MeshHttpConnector.MeshNodeInfo node,
                    ArrayList<MeshHttpConnector.DeviceDetail> clients, ArrayList<MeshHttpConnector.DeviceDetail> guests,
                    String firmwareVersion, String uplink, String model) {
        this.name = name;
        this.type = type;
        this.signalLevel = signalLevel;
        this.isMaster = isMaster;
        this.role = role;
        this.connectionType = connectionType;
        this.meshMac = meshMac;
        this.mac = mac;
        this.rssi = rssi;
        this.node = node;
        this.clients = clients;
        this.guests = guests;
        this.firmwareVersion = firmwareVersion;
        this.uplink = uplink;
        this.model = model;
    }

    /**
     * readSerializable returns Serializable, so the casts to the typed lists cannot be checked,
     * and the warning is suppressed for them.
     */
    @SuppressWarnings("unchecked")
    protected RoomInfo(Parcel in) {
        // The class loader of MeshNodeInfo is passed so the nested parcelable can be rebuilt;
        // without it the default loader may not find app classes.
        this(in.readString(), in.readInt(), in.readInt(), in.readInt() != 0, in.readString(), in.readString(),
                in.readString(), in.readString(), in.readInt(),
                (MeshHttpConnector.MeshNodeInfo) in.readParcelable(MeshHttpConnector.MeshNodeInfo.class.getClassLoader()),
                (ArrayList<MeshHttpConnector.DeviceDetail>) in.readSerializable(),
                (ArrayList<MeshHttpConnector.DeviceDetail>) in.readSerializable(),
                in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(signalLevel);
        // isMaster is written as 1 or 0 and read back with != 0.
        dest.writeInt(isMaster ? 1 : 0);
        dest.writeString(role);
        dest.writeString(connectionType);
        dest.writeString(meshMac);
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeParcelable(node, flags);
        // Serialization writes full copies, so the unparceled RoomInfo gets new list objects
        // rather than the originals.
        dest.writeSerializable(clients);
        dest.writeSerializable(guests);
        dest.writeString(firmwareVersion);
        dest.writeString(uplink);
        dest.writeString(model);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoomInfo> CREATOR = new Creator<RoomInfo>() {
        @Override
        public RoomInfo createFromParcel(Parcel in) {
            return new RoomInfo(in);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };
}
