package com.MelbeRel.EnMesh.adapter;

/**
 * One row of the firmware upgrade lists: a node's name and address and the state of its upgrade
 * (0 waiting, 1 downloading, 2 downloaded, 3 failed).
 */
public class DeviceItem {
    public String title;
    public String subTitle;
    public String gateway;
    public int status;

    public DeviceItem(String title, String subTitle, String gateway, int status) {
        this.title = title;
        this.subTitle = subTitle;
        this.gateway = gateway;
        this.status = status;
    }
}
