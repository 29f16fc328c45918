/*
 * Sends (request code, packet) pairs through GattConnectService one at a time, moving on when the
 * service broadcasts. Builder collects the pairs and the callback, and constructing a GattRequest
 * registers a receiver for four service actions on the builder's context. start sends the head
 * pair. Each data-available broadcast or successful write sends the next pair, and an empty queue
 * reports onFinished. A failed read or write, or a disconnect, reports onFailed; each ending path
 * clears the queue and unregisters the receiver.
 */
package com.MelbeRel.EnMesh.gatt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.MelbeRel.EnMesh.GattConnectService;

import app.common.AppConfig;

import java.util.LinkedList;

/**
*
* Helper class for sending out a queue of requests to a GATT connection.
*
*
* */
public class GattRequest {
	private static final String LOG_TAG = "GattRequestQueue";
	private static final boolean debug = AppConfig.isDebug;


	public static class Builder {
		protected final Context context;
		/**
		 * Holds pending pairs only: sendNext pops each pair as it is sent, so the head is always
		 * the next request.
		 */
		protected LinkedList<Pair> queue;
		protected Callback2 callback;

		public Builder(Context context) {
			this.context = context;
			this.queue = new LinkedList<Pair>();
		}

		public Builder addRequest(int requestCode, byte[] data) {
			// Null and zero-length packets are dropped without error, so there can be fewer sends
			// than calls.
			if (data == null) return this;
			if (data.length != 0) queue.add(new Pair<Integer, byte[]>(requestCode, data));
			return this;
		}
		
		public Builder addRequestWithAck(int requestCode, byte[] data, boolean addNull) {
			if (data == null) return this;
			if (data.length != 0) { 
				queue.add(new Pair<Integer, byte[]>(requestCode, data));
				// Queues a second pair under the same code whose data is null, so the packet takes
				// two turns in the queue; dropped data adds neither pair.
				if(addNull)
					queue.add(new Pair<Integer, byte[]>(requestCode, GattData.nullPacket()));
			}
			return this;
		}

		/**
		 * Queues each packet in order under one code, for example every chunk plus the terminator
		 * from a GattData chunk encoder; null entries are skipped.
		 */
		public Builder addRequests(int requestCode, byte[][] data) {
			if (data == null) return this;
			for (int i = 0; i < data.length; i++) addRequest(requestCode, data[i]);
			return this;
		}

		public Builder setCallback(Callback2 callback) {
			// Must be set before start, because sendNext and the receiver call it without a null
			// check.
			this.callback = callback;
			return this;
		}

		public GattRequest build() {
			return new GattRequest(this);
		}

		public GattRequest buildAndStart() {
			GattRequest gattRequest = build();
			gattRequest.start();
			return gattRequest;
		}
	}

	public interface Callback2 {
		void onDataAvailable(int requestCode, String result, String resultInBytes);

		void onFinished();

		void onFailed();
	}

	protected final Builder builder;
	private int currentRequestCode = -1;

	protected GattRequest(Builder builder) {
		this.builder = builder;
		// The receiver is registered here, not in start, so a built request listens even if it is
		// never started; only finish unregisters it.
		builder.context.registerReceiver(resultReceiver, buildFilter());
	}

	public void start() {
		sendNext();
	}

	private void sendNext() {
		if (!builder.queue.isEmpty()) {
			// The code is read with peek before pop removes the head pair.
			currentRequestCode = peekRequestCode();
			GattConnectService.sendPendingData(builder.context, builder.queue.pop());
		} else {
			// Reached when start finds nothing queued, or when a broadcast advances after the last
			// pair was sent; onFinished runs before the receiver is removed.
			builder.callback.onFinished();
			finish();
		}
	}

	private int peekRequestCode() {
		return (int) builder.queue.peek().first;
	}

	public void clear(){
		builder.queue.clear();
	}


	private void finish() {
		clear();
		builder.context.unregisterReceiver(resultReceiver);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		for (Pair request : builder.queue) {
			str.append((int) request.first);
			str.append(" - ");
			str.append(request.second);
			str.append("\n");
		}
		str.insert(0, "[\n");
		str.append("]");
		return LOG_TAG + str;
	}

	/*
	 * HELPERS
	 */


	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A finishing Activity ends the run quietly: the receiver is removed and no callback
			// is made.
			if (builder.context instanceof Activity && ((Activity) builder.context).isFinishing()) {
				if (debug)
					Log.i(LOG_TAG, "unregisterReceiver from builder");
				finish();
				return;
			}

			String action = intent.getAction();
			// Taken from the broadcast, defaulting to -1 if absent, and passed on to
			// onDataAvailable unchanged.
			final int requestCode = intent.getIntExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_REQUEST_CODE", -1);

			switch (action) {
				case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE":
					// Both string extras must be present, because trim is called on each.
					String result = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA").trim();
					String resultInBytes = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_IN_BYTE").trim();
					builder.callback.onDataAvailable(requestCode, result, resultInBytes);
					sendNext();
					break;
				case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT":
					final boolean writeResult = intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT_EXTRA", false);
					if (!writeResult) {
						if (debug) Toast.makeText(context, "GATT WRITE FAILED", Toast.LENGTH_SHORT).show();
						builder.callback.onFailed();
						finish();
					} else {
						sendNext();
					}
					break;
				case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT":
					// A successful read does nothing here; only a failed read ends the run.
					if (!intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT_EXTRA", false)) {
						if (debug) Toast.makeText(context, "GATT READ FAILED", Toast.LENGTH_SHORT).show();
						builder.callback.onFailed();
						finish();
					}
					break;
				case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED":
					if (AppConfig.isDebug)
						Toast.makeText(context, "GATT DISCONNECTED, please try again.", Toast.LENGTH_LONG).show();
					builder.callback.onFailed();
					finish();
					break;
			}
		}

	};

	private static IntentFilter buildFilter() {
		// These four actions must match the switch cases in resultReceiver; an action added in
		// only one place is either never delivered or ignored.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT");
		intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT");
		intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED");
		return intentFilter;
	}
}
