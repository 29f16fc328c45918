/*
 * Holds what is known about one mesh node, as built by UdpDiscovery.parseDeviceData. Fields start
 * as empty strings and false; the merge methods let a later record fill in values without erasing
 * known ones with null or empty text.
 */
package com.MelbeRel.EnMesh.gatt;

public class MeshDevice {
    public String version;
    public String model;
    public String fwVersion;
    public String ipAddress;
    public String note;
    public String macAddress;
    public String meshId;
    public boolean meshServer;

    public MeshDevice() {
        this.version = "";
        this.model = "";
        this.fwVersion = "";
        this.ipAddress = "";
        this.note = "";
        this.macAddress = "";
        this.meshId = "";
        this.meshServer = false;
    }

    /**
     * Defaults are set first, then replaced by the arguments as given, so a null argument stays
     * null here, unlike in setNote.
     */
    public MeshDevice(String model, String meshId, String fwVersion, String ipAddress, String macAddress, boolean meshServer, String version) {
        this.version = "";
        this.model = "";
        this.fwVersion = "";
        this.ipAddress = "";
        this.note = "";
        this.macAddress = "";
        this.meshId = "";
        this.meshServer = false;
        this.model = model;
        this.meshId = meshId;
        this.fwVersion = fwVersion;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.meshServer = meshServer;
        this.version = version;
    }

    /**
     * Null is stored as "", keeping note non-null.
     */
    public void setNote(String note) {
        this.note = note == null ? "" : note;
    }

    /**
     * other must be non-null. meshServer is boxed from a primitive, so it is never null and always
     * overwrites this flag, even with false.
     */
    public void mergeFrom(MeshDevice other) {
        merge(other.model, other.meshId, other.fwVersion, other.ipAddress, other.macAddress, Boolean.valueOf(other.meshServer), other.version, other.note);
    }

    // Only non-null, non-empty values overwrite the current ones.
    public void merge(String model, String meshId, String fwVersion, String ipAddress, String macAddress, Boolean meshServer, String version, String note) {
        if (model != null && !model.isEmpty()) {
            this.model = model;
        }
        if (meshId != null && !meshId.isEmpty()) {
            this.meshId = meshId;
        }
        if (fwVersion != null && !fwVersion.isEmpty()) {
            this.fwVersion = fwVersion;
        }
        if (ipAddress != null && !ipAddress.isEmpty()) {
            this.ipAddress = ipAddress;
        }
        if (note != null && !note.isEmpty()) {
            this.note = note;
        }
        if (macAddress != null && !macAddress.isEmpty()) {
            this.macAddress = macAddress;
        }
        // Passing null is the only way to keep the current flag.
        if (meshServer != null) {
            this.meshServer = meshServer.booleanValue();
        }
        if (version != null && !version.isEmpty()) {
            this.version = version;
        }
    }
}
