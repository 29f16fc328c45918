/*
 * Callback for parsed devices; UdpDiscovery also passes null after each round.
 */
package com.MelbeRel.EnMesh.discovery;

import com.MelbeRel.EnMesh.gatt.MeshDevice;

public interface DiscoveryListener {
    void onDeviceFound(MeshDevice meshDevice);
}
