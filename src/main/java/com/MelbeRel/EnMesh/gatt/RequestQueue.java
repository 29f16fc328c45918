/*
 * A plain queue of (request code, packet) pairs for GattConnectService, with no receiver or
 * callback. The caller decides when to call sendNext, which sends one pair and does nothing when
 * the queue is empty.
 */
package com.MelbeRel.EnMesh.gatt;

import android.content.Context;
import android.util.Pair;

import com.MelbeRel.EnMesh.GattConnectService;

import java.util.LinkedList;

public class RequestQueue {
	private static final String LOG_TAG = "GattRequestQueue";

	private Context context;
	private LinkedList<Pair> queue;

	private int currentRequestCode = -1;

	public RequestQueue(Context context) {
		super();
		this.context = context;
		this.queue = new LinkedList<Pair>();
	}

	public void add(int requestCode, byte[] data) {
		// Unlike GattRequest.Builder.addRequest, null and empty data are queued as given.
		queue.add(new Pair<Integer, byte[]>(requestCode, data));
	}

	public void sendNext() {
		if (!queue.isEmpty()) {
			// peek reads the code before pop removes the pair.
			currentRequestCode = peekRequestCode();
			GattConnectService.sendPendingData(context, queue.pop());
		}
	}

	private int peekRequestCode() {
		return (int) queue.peek().first;
	}

	public boolean isEmpty() {
		return this.queue.isEmpty();
	}

	public void clear(){
		queue.clear();
	}
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		for (Pair request : queue) {
			str.append((int) request.first);
			str.append(" - ");
			str.append(request.second);
			str.append("\n");
		}
		str.insert(0, "[\n");
		str.append("]");
		return LOG_TAG + str;
	}

}
