/*
 * Tests NetworkHelper's input checks under Robolectric. The checks that take a Context return
 * "pass", "fail" or a message read from string resources. The SSID and WPA key checks take only
 * the value and return a boolean.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.Melberel.EnMesh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    /**
     * The application context, which the validators use to look up their messages.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ipAddressNeedsAUsableHostAddress() {
        assertEquals("pass", NetworkHelper.validateIpAddress(context, "ip", "192.168.1.10"));
        // The same network with .10 passes, but an address ending in .0 is refused.
        assertEquals("fail", NetworkHelper.validateIpAddress(context, "ip", "192.168.1.0"));
    }

    @Test
    public void subnetMaskMustBeContiguous() {
        assertEquals("pass", NetworkHelper.validateSubnetMask(context, "255.255.255.0"));
        assertEquals("fail", NetworkHelper.validateSubnetMask(context, "255.0.255.0"));
    }

    @Test
    public void ssidIsAtMost32Bytes() {
        assertTrue(NetworkHelper.isValidSsid("HomeNet"));
        // 26 letters plus seven digits make 33 ASCII bytes, one over the limit.
        assertFalse(NetworkHelper.isValidSsid("abcdefghijklmnopqrstuvwxyz0123456"));
    }

    @Test
    public void wpaKeyOf64CharactersMustBeHex() {
        assertTrue(NetworkHelper.isValidWpaKey("password1"));
        // A new char[64] holds 64 NUL characters, and replace turns them into 64 'g's. That is the
        // right length for a raw key, but it is not hexadecimal.
        assertFalse(NetworkHelper.isValidWpaKey(new String(new char[64]).replace('\0', 'g')));
    }

    @Test
    public void vpnServerMayBeADomainName() {
        // Both calls give a domain name as the server. The first passes false with the next four
        // fields empty; the second passes true with addresses filled in.
        assertEquals("pass", NetworkHelper.validateVpnSettings(context, true, "user", "secret", "vpn.corp.example.com",
                false, "", "", "", "", "192.168.1.1", "255.255.255.0"));
        assertEquals("pass", NetworkHelper.validateVpnSettings(context, false, "user", "secret", "vpn.example.com",
                true, "10.0.0.5", "10.0.0.1", "255.255.255.0", "", "192.168.1.1", "255.255.255.0"));
    }

    @Test
    public void pppoeNeedsUsernameAndPassword() {
        assertEquals("pass", NetworkHelper.validatePppoeCredentials(context, "user", "secret"));
        // An empty password returns the resource message itself, not "fail".
        assertEquals(context.getString(R.string.error_pppoe_password_invalid),
                NetworkHelper.validatePppoeCredentials(context, "user", ""));
    }
}
