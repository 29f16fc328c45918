package com.MelbeRel.EnMesh.gatt;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class ScannedDevice implements Parcelable {

	private int domain;

	public int getDomain() {
		return domain;
	}

	private BluetoothDevice device;

	/**
	 * Leaves device null and domain 0. An instance built this way cannot be used with equals.
	 */
	public ScannedDevice() {
	}

	public ScannedDevice(BluetoothDevice device, int domain) {
		this.device = device;
		this.domain = domain;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public static final Parcelable.Creator<ScannedDevice> CREATOR = new Parcelable.Creator<ScannedDevice>() {
		@Override
		public ScannedDevice createFromParcel(Parcel in) {
			return new ScannedDevice(in);
		}

		@Override
		public ScannedDevice[] newArray(int size) {
			return new ScannedDevice[size];
		}
	};

	/*
	  Parcelable methods
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// createFromParcel reads in this same order, device then domain, so keep the two in step.
		parcel.writeParcelable(this.device, flags);
		parcel.writeInt(this.domain);
	}

	protected ScannedDevice(Parcel in) {
		this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
		this.domain = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Two entries are equal when their devices share an address; domain is ignored. Both sides
		// must hold a device, or getAddress is called on null.
		if (o instanceof ScannedDevice) return this.device.getAddress().equals(((ScannedDevice) o).getDevice().getAddress());
		else return false;
	}
}
