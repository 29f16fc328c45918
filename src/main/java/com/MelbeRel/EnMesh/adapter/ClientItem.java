package com.MelbeRel.EnMesh.adapter;

/**
 * One client row of DeviceListAdapter2. blocked and viaNode are not given by the constructor: a
 * new row is not blocked and, when online, is shown as wired (empty viaNode).
 */
public class ClientItem {
    public int profileId;
    public int peopleId;
    public String mac;
    public boolean online;
    public String name;
    public String ip;
    public int deviceType;
    public int ruleId;
    public String connectTime;
    public boolean blocked = false;
    public String viaNode = "";

    public ClientItem(int profileId, int peopleId, String mac, boolean online, String name, String ip,
                      int deviceType, int ruleId, String connectTime) {
        this.profileId = profileId;
        this.peopleId = peopleId;
        this.mac = mac;
        this.online = online;
        this.name = name;
        this.ip = ip;
        this.deviceType = deviceType;
        this.ruleId = ruleId;
        this.connectTime = connectTime;
    }
}
