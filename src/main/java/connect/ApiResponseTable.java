/*
 * Holds fixed JSON reply bodies for named router and mesh API calls as one flat string array, so a
 * caller can answer a call by name without reaching a device. The array alternates name and body:
 * index 2k holds a method name and index 2k+1 holds the reply body for that name, so the length
 * stays even. Each body is a complete JSON text whose status key is built from the method name
 * plus Result, for example LoginResult with value OK. Lookups are not done here, so any reader
 * must scan the even indexes for a name and then read the element right after it.
 */
package connect;

/**
 * The class is final and declares only the static table, so there is no per-instance state and no
 * setup call before the table is read. The entries field is final, but that only fixes which array
 * it refers to; any code can still overwrite an element, and that change would be seen by every
 * later reader. Adding or removing a call means adding or removing a name and its body together.
 * If only one of the two is added or removed, every later name shifts onto an odd index and is
 * then paired with the wrong body. Some bodies end with a newline and some do not, so a caller
 * that compares the raw text must not count on trailing whitespace.
 */
public final class ApiResponseTable {

    // Pairs of API method name followed by its canned JSON response
    public final static String[] entries = {
            "Login",
                    "{\n" +
                    "	\"LoginResult\" : \"OK\",\n" +
                    "	\"Token\" : \"eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyAiZXhwciI6ICIxNTQwOTczMzcwIiwgIm5hbWUiOiAiYWRtaW4iIH0.ei0EjF_PD6sU9WdRl0hLVeRw-leExfz80UTP_OX6qRI\",\n" +
                    "	\"WiFiChannel\" : 0,\n" +
                    "	\"CountryCode\" : 840,\n" +
                    "	\"Domain\" : 0,\n" +
                    "	\"MeshKey\" : \"MB3HLTQYEZU6\",\n" +
                    "	\"MeshID\" : \"54475332\",\n" +
                    "	\"ModelType\" : 1,\n" +
                    "	\"MeshRole\" : \"server\",\n" +
                    "	\"MeshController\" : \"master\",\n" +
                    "	\"ModelName\" : \"EMR5000\",\n" +
                    "	\"UID\" : \"00000000000\",\n" +
                    "	\"FirmwareVersion\" : \"1.0.0.200\"\n" +
                    "}\n"
            ,
            "Logout",
                    "{ \"LogoutResult\": \"OK\" }",

            "WIZGetSysStatus",
                    "{\n" +
                    "	\"WIZGetSysStatusResult\": \"OK\",\n" +
                    "	\"WanPortStatus\": 1,\n" +
                    "	\"InternetStatus\": 0,\n" +
                    "	\"UID\": \"00000000000\",\n" +
                    "	\"RegularDomain\": 2,\n" +
                    "	\"WifiSSID\": \"Acme12E100\",\n" +
                    "	\"WifiPassword\": \"V57VGXTNG7XV\"\n" +
                    "}\n"
            ,
            "RunMeshInternetSpeedTest",
                    "{ \"RunMeshInternetSpeedTestResult\": \"OK\" }",

            "GetMeshInternetSpeedTestResult",
                    "{\n" +
                    "	\"GetMeshInternetSpeedTestResultResult\" : \"OK\",\n" +
                    "	\"UploadThroughput\" : \"95.27\",\n" +
                    "	\"DownloadThroughput\" : \"33.69\",\n" +
                    "	\"UploadUnit\" : \"Mbit\\/s\",\n" +
                    "	\"DownloadUnit\" : \"Mbit\\/s\",\n" +
                    "	\"Date\" : \"2017\\/04\\/10 14:42\"\n" +
                    "}",

            "MeshConnectedHistory",
                    "{\n" +
                    "	\"MeshConnectedHistoryResult\": \"OK\",\n" +
                    "	\"HasBeenConnect\": [{\n" +
                    "			\"Mac\": \"8E:DC:96:AA:22:41\",\n" +
                    "			\"Location\": \"Acme219320\",\n" +
                    "			\"DeviceType\": 3,\n" +
                    "			\"ModelName\": \"ESR580\"\n" +
                    "		}, {\n" +
                    "			\"Mac\": \"8E:DC:96:55:66:89\",\n" +
                    "			\"Location\": \"Living Room\",\n" +
                    "			\"DeviceType\": 1,\n" +
                    "			\"ModelName\": \"ESR530\"\n" +
                    "		}, {\n" +
                    "			\"Mac\": \"8E:DC:96:BB:EE:41\",\n" +
                    "			\"Location\": \"Acme223205\",\n" +
                    "			\"DeviceType\": 3,\n" +
                    "			\"ModelName\": \"ESR530\"\n" +
                    "		}, {\n" +
                    "			\"Mac\": \"8E:DC:96:60:8F:3D\",\n" +
                    "			\"Location\": \"Acme333555\",\n" +
                    "			\"DeviceType\": 3,\n" +
                    "			\"ModelName\": \"EMR3000\"\n" +
                    "		}\n" +
                    "	]\n" +
                    "}\n"
            ,
            "GetMeshNodeSimplifyInfo",
                    "{\n" +
                    "	\"GetMeshNodeSimplifyInfoResult\" : \"OK\",\n" +
                    "	\"MeshNodesList\" : [{\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"DeviceName\" : \"EMR5000\",\n" +
                    "			\"LocationName\" : \"Acme45\",\n" +
                    "			\"MeshRole\" : \"server\",\n" +
                    "			\"LANIPAddress\" : \"192.168.0.1\",\n" +
                    "			\"LANMacAddress\" : \"88:DC:96:89:6A:78\",\n" +
                    "			\"MacAddress\" : \"8E:DC:96:AA:22:41\",\n" +
                    "			\"UID\" : \"123\",\n" +
                    "			\"MeshController\" : \"master\",\n" +
                    "			\"MaxRSSI\" : 100,\n" +
                    "			\"WiFiStatus\" : 1,\n" +
                    "			\"LedStatus\" : 1,\n" +
                    "			\"TQ\" : 255,\n" +
                    "			\"NextHopRssi\" : 100,\n" +
                    "			\"NextHopMac\" : \"\",\n" +
                    "			\"FullFwVersion\" : \"1.6.0.106\",\n" +
                    "			\"WANMacAddress\" : \"88:DC:96:89:6A:78\",\n" +
                    "			\"GuestClientList\" : {\n" +
                    "				\"2.4G\" : [],\n" +
                    "				\"5G\" : []\n" +
                    "			},\n" +
                    "			\"DevicesConnectedNumber\" : 0\n" +
                    "		}, {\n" +
                    "			\"DeviceType\" : \"3\",\n" +
                    "			\"DeviceName\" : \"EMR5000\",\n" +
                    "			\"LocationName\" : \"Acme250537\",\n" +
                    "			\"MeshRole\" : \"client\",\n" +
                    "			\"LANIPAddress\" : \"192.168.0.220\",\n" +
                    "			\"LANMacAddress\" : \"88:DC:96:5E:BE:37\",\n" +
                    "			\"MacAddress\" : \"8E:DC:96:55:66:89\",\n" +
                    "			\"UID\" : \"091cved\",\n" +
                    "			\"MeshController\" : \"slave\",\n" +
                    "			\"MaxRSSI\" : 63,\n" +
                    "			\"WiFiStatus\" : 1,\n" +
                    "			\"LedStatus\" : 1,\n" +
                    "			\"TQ\" : 112,\n" +
                    "			\"NextHopRssi\" : 35,\n" +
                    "			\"NextHopMac\" : \"8e:dc:96:11:66:23\",\n" +
                    "			\"FullFwVersion\" : \"1.6.2.21\",\n" +
                    "			\"WANMacAddress\" : \"88:dc:96:5e:be:37\",\n" +
                    "			\"GuestClientList\" : {\n" +
                    "				\"2.4G\" : [],\n" +
                    "				\"5G\" : []\n" +
                    "			},\n" +
                    "			\"DevicesConnectedNumber\" : 1\n" +
                    "		}, {\n" +
                    "			\"DeviceType\" : \"3\",\n" +
                    "			\"DeviceName\" : \"EMR5000\",\n" +
                    "			\"LocationName\" : \"Acme217900\",\n" +
                    "			\"MeshRole\" : \"client\",\n" +
                    "			\"LANIPAddress\" : \"192.168.0.146\",\n" +
                    "			\"LANMacAddress\" : \"88:DC:96:59:F7:71\",\n" +
                    "			\"MacAddress\" : \"8E:DC:96:BB:EE:41\",\n" +
                    "			\"UID\" : \"0eeodq3\",\n" +
                    "			\"MeshController\" : \"slave\",\n" +
                    "			\"MaxRSSI\" : 62,\n" +
                    "			\"WiFiStatus\" : 1,\n" +
                    "			\"LedStatus\" : 1,\n" +
                    "			\"TQ\" : 120,\n" +
                    "			\"NextHopRssi\" : 34,\n" +
                    "			\"NextHopMac\" : \"8e:dc:96:cc:33:89\",\n" +
                    "			\"FullFwVersion\" : \"1.6.1.39\",\n" +
                    "			\"WANMacAddress\" : \"88:DC:96:59:F7:71\",\n" +
                    "			\"GuestClientList\" : {\n" +
                    "				\"2.4G\" : [],\n" +
                    "				\"5G\" : []\n" +
                    "			},\n" +
                    "			\"DevicesConnectedNumber\" : 0\n" +
                    "		}, {\n" +
                    "			\"DeviceType\" : \"4\",\n" +
                    "			\"DeviceName\" : \"EWS1025CAM\",\n" +
                    "			\"LocationName\" : \"Acme000001\",\n" +
                    "			\"MeshRole\" : \"client\",\n" +
                    "			\"LANIPAddress\" : \"192.168.0.249\",\n" +
                    "			\"LANMacAddress\" : \"88:DC:96:11:66:20\",\n" +
                    "			\"MacAddress\" : \"8E:DC:96:11:66:23\",\n" +
                    "			\"UID\" : \"00000000000\",\n" +
                    "			\"MeshController\" : \"slave\",\n" +
                    "			\"MaxRSSI\" : 61,\n" +
                    "			\"WiFiStatus\" : 1,\n" +
                    "			\"LedStatus\" : 0,\n" +
                    "			\"TQ\" : 145,\n" +
                    "			\"NextHopRssi\" : 25,\n" +
                    "			\"NextHopMac\" : \"8e:dc:96:89:6a:7a\",\n" +
                    "			\"FullFwVersion\" : \"3.2.12.22\",\n" +
                    "			\"WANMacAddress\" : \"88:DC:96:11:66:20\",\n" +
                    "			\"GuestClientList\" : {\n" +
                    "				\"2.4G\" : [],\n" +
                    "				\"5G\" : []\n" +
                    "			},\n" +
                    "			\"DevicesConnectedNumber\" : 0\n" +
                    "		}, {\n" +
                    "			\"DeviceType\" : \"3\",\n" +
                    "			\"DeviceName\" : \"EMD11\",\n" +
                    "			\"LocationName\" : \"Acme333888\",\n" +
                    "			\"MeshRole\" : \"client\",\n" +
                    "			\"LANIPAddress\" : \"192.168.0.138\",\n" +
                    "			\"LANMacAddress\" : \"88:DC:96:CC:34:88\",\n" +
                    "			\"MacAddress\" : \"8E:DC:96:CC:33:89\",\n" +
                    "			\"UID\" : \"00000000000\",\n" +
                    "			\"MeshController\" : \"slave\",\n" +
                    "			\"MaxRSSI\" : 59,\n" +
                    "			\"WiFiStatus\" : 1,\n" +
                    "			\"LedStatus\" : 1,\n" +
                    "			\"TQ\" : 143,\n" +
                    "			\"NextHopRssi\" : 45,\n" +
                    "			\"NextHopMac\" : \"8e:dc:96:89:6a:7a\",\n" +
                    "			\"FullFwVersion\" : \"1.6.2.21\",\n" +
                    "			\"WANMacAddress\" : \"88:DC:96:CC:34:88\",\n" +
                    "			\"GuestClientList\" : {\n" +
                    "				\"2.4G\" : [],\n" +
                    "				\"5G\" : []\n" +
                    "			},\n" +
                    "			\"DevicesConnectedNumber\" : 1\n" +
                    "		}, {\n" +
                    "			\"DeviceType\" : \"3\",\n" +
                    "			\"DeviceName\" : \"EMD2\",\n" +
                    "			\"LocationName\" : \"robin\",\n" +
                    "			\"MeshRole\" : \"client\",\n" +
                    "			\"LANIPAddress\" : \"192.168.0.114\",\n" +
                    "			\"LANMacAddress\" : \"00:AA:BB:CC:44:66\",\n" +
                    "			\"MacAddress\" : \"8E:DC:96:5E:0F:0E\",\n" +
                    "			\"UID\" : \"0t4tu76\",\n" +
                    "			\"MeshController\" : \"slave\",\n" +
                    "			\"MaxRSSI\" : 28,\n" +
                    "			\"WiFiStatus\" : 1,\n" +
                    "			\"LedStatus\" : 1,\n" +
                    "			\"TQ\" : 0,\n" +
                    "			\"NextHopRssi\" : 44,\n" +
                    "			\"NextHopMac\" : \"8e:dc:96:cc:33:89\",\n" +
                    "			\"FullFwVersion\" : \"1.6.2.18\",\n" +
                    "			\"WANMacAddress\" : \"00:aa:bb:cc:44:66\",\n" +
                    "			\"GuestClientList\" : {\n" +
                    "				\"2.4G\" : [],\n" +
                    "				\"5G\" : []\n" +
                    "			},\n" +
                    "			\"DevicesConnectedNumber\" : 0\n" +
                    "		}\n" +
                    "	]\n" +
                    "}\n"
            ,
            "EzSetupBcastPkts",
                    "{\n" +
                    "	\"EzSetupBcastPktsResult\" : \"OK\",\n" +
                    "	\"EzSetupBcastPktsSupportScan\" : \"1\"}"
            ,
            "EzSetupGetCandidates",
                    "{\n" +
                    "	\"EzSetupGetCandidatesResult\" : \"OK\",\n" +
                    "	\"MasterRegularDomain\" : \"0\",\n" +
                    "	\"MeshNodeList\" : [{\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"02:aa:aa:aa:aa:15\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"Acme000001\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"66:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"Acme000002\",\n" +
                    "			\"EthStatus\" : 1,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"01:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"Acme000003\",\n" +
                    "			\"EthStatus\" : 2,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"02:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"4\",\n" +
                    "			\"BluetoothID\" : \"Acme000004\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"03:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"4\",\n" +
                    "			\"BluetoothID\" : \"Acme000005\",\n" +
                    "			\"EthStatus\" : 1,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"04:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"4\",\n" +
                    "			\"BluetoothID\" : \"Acme000006\",\n" +
                    "			\"EthStatus\" : 2,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"05:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"06:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"1\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"07:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"Acme000009\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"1\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"08:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"Acme000010\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"09:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"Acme000011\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}, {\n" +
                    "			\"LanMac\" : \"\",\n" +
                    "			\"MeshMac\" : \"10:d1:a3:3c:9b:b1\",\n" +
                    "			\"DeviceType\" : \"1\",\n" +
                    "			\"BluetoothID\" : \"Acme000012\",\n" +
                    "			\"EthStatus\" : 0,\n" +
                    "			\"RegularDomain\" : \"0\"\n" +
                    "		}\n" +
                    "	]\n" +
                    "}"
            ,
            "EzSetupAddMeshNotes",
                    "{\n" +
                    "	\"EzSetupAddMeshNotesResult\" : \"OK\",\n" +
                    "	\"FailList\" : \"02:aa:aa:aa:aa:15,02:d1:a3:3c:9b:b1\"}"
            ,

            "GetWifiInfo",
                    "{\n" +
                    "	\"GetWifiInfoResult\" : \"OK\",\n" +
                    "	\"regularDomain\" : 2,\n" +
                    "	\"SupportSeparateSsid\" : true,\n" +
                    "	\"WifiSsid\" : \"Acme_Alex_test\",\n" +
                    "	\"Wifi5g1Ssid\" : \"Acme_Alex_test\",\n" +
                    "	\"Wifi5g2Ssid\" : \"Acme_Alex_test\",\n" +
                    "	\"Bandsteer\" : 1,\n" +
                    "	\"WifiKey\" : \"9876543210\",\n" +
                    "	\"WirelessGuestNetworkStatus\" : \"0\",\n" +
                    "	\"WifiGuestSsid\" : \"Acme_GuestNetwork\",\n" +
                    "	\"GuestNetwork5g1SSID\" : \"Acme_GuestNetwork\",\n" +
                    "	\"GuestNetwork5g2SSID\" : \"Acme_GuestNetwork\",\n" +
                    "	\"WifiGuestKey\" : \"RP2854UV5YNL\",\n" +
                    "	\"Wifi24gBandwith\" : \"HT20\",\n" +
                    "	\"Wifi24gChannel\" : \"auto\",\n" +
                    "	\"Wifi24gEncrType\" : \"psk2+ccmp\",\n" +
                    "	\"Wifi24gGuestEncrType\" : \"psk2+ccmp\",\n" +
                    "	\"Wifi5gBandwith\" : \"HT80\",\n" +
                    "	\"Wifi5gChannel\" : \"0\",\n" +
                    "	\"Wifi5gChannelCurrent\" : \"161\",\n" +
                    "	\"Wifi5gEncrType\" : \"psk2+ccmp\",\n" +
                    "	\"Wifi5gGuestEncrType\" : \"psk2+ccmp\",\n" +
                    "	\"Wifi5g2Bandwith\" : \"HT80\",\n" +
                    "	\"Wifi5g2Channel\" : \"0\",\n" +
                    "	\"Wifi5g2EncrType\" : \"psk2+ccmp\",\n" +
                    "	\"Wifi5g2GuestEncrType\" : \"psk2+ccmp\",\n" +
                    "	\"5GRadioStatus\" : \"01\",\n" +
                    "	\"MeshBackhaul\" : 20\n" +
                    "}"
            ,
            "GetWifiOptList",
                    "{\n" +
                    "	\"GetWifiOptListResult\" : \"OK\",\n" +
                    "	\"Wifi24gChannelList\" : \"auto,1,2,3,4,5,6,7,8,9,10,11\",\n" +
                    "	\"Wifi24gBandwidthList\" : \"HT20,HT20_40,HT40\",\n" +
                    "	\"Wifi24gEncrTypeList\" : \"none,psk2+ccmp\",\n" +
                    "	\"Wifi24gGuestEncrTypeList\" : \"none,psk2+ccmp\",\n" +
                    "	\"Wifi5gChannelList\" : \"36,40,44,48,149,153,157,161\",\n" +
                    "	\"Wifi5gBandwidthList\" : \"HT20,HT40,HT80\",\n" +
                    "	\"Wifi5gEncrTypeList\" : \"none,psk2+ccmp\",\n" +
                    "	\"Wifi5gGuestEncrTypeList\" : \"none,psk2+ccmp\"\n" +
                    "}\n"
            ,

            "SetWifiInfo",
                    "{\n" +
                    "	\"SetWifiInfoResult\" : \"OK\"\n" +
                    "}"
            ,

            "UpdateMeshNodesInfo",
                    "{\n" +
                    "	\"UpdateMeshNodesInfoResult\" : \"OK\"\n" +
                    "}"
            ,
            "SetMeshWifiLocation",
                    "{\n" +
                    "	\"SetMeshWifiLocationResult\" : \"OK\"\n" +
                    "}"
            ,
            "GetMeshDeviceUSB",
                    "{ \"GetMeshDeviceUSBResult\": \"OK\", \"USBSettings\": \"000\" }"
            ,
            "SetMeshLedDisabled",
                    "{\n" +
                    "	\"SetMeshLedDisabledResult\" : \"OK\"\n" +
                    "}"
            ,

            "SetMeshDeviceUSB",
                    "{\n" +
                    "	\"SetMeshDeviceUSBResult\" : \"OK\"\n" +
                    "}"
            ,

            "DeleteMeshDevice",
                    "{\n" +
                    "	\"DeleteMeshDeviceResult\" : \"OK\"\n" +
                    "}"
            ,

            "SetMeshDeviceReboot",
                    "{\n" +
                    "	\"SetMeshDeviceRebootResult\" : \"OK\"\n" +
                    "}"
            ,

            "MeshResetTargetDevice",
                    "{\n" +
                    "	\"MeshResetTargetDeviceResult\" : \"OK\"\n" +
                    "}"
            ,

            "GetMeshSimplePeopleInfo",
                    "{\n" +
                    "	\"GetMeshSimplePeopleInfoResult\" : \"OK\",\n" +
                    "	\"Users\" : [],\n" +
                    "	\"Clients\" : [{\n" +
                    "			\"Index\" : 1,\n" +
                    "			\"Name\" : \"Ra2it\",\n" +
                    "			\"Mac\" : \"f0:f6:1c:54:c0:51\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : true,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"Acme9009\"" +
                    "		}, {\n" +
                    "			\"Index\" : 2,\n" +
                    "			\"Name\" : \"Rabbit-2\",\n" +
                    "			\"Mac\" : \"f0:f6:1c:54:c0:51\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : false,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"kid's room\"" +
                    "		}, {\n" +
                    "			\"Index\" : 0,\n" +
                    "			\"Name\" : \"android-4159820b38fc4d7c\",\n" +
                    "			\"Mac\" : \"54:a0:50:03:3f:64\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : true,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"Alex\"" +
                    "		}, {\n" +
                    "			\"Index\" : 0,\n" +
                    "			\"Name\" : \"android-d2ca928ab07cc7d2\",\n" +
                    "			\"Mac\" : \"bc:3a:ea:b7:4c:e7\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : true,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"Alex\"" +
                    "		}, {\n" +
                    "			\"Index\" : 0,\n" +
                    "			\"Name\" : \"Pat\",\n" +
                    "			\"Mac\" : \"c0:ee:fb:04:dd:50\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : true,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"Sam\"" +
                    "		}, {\n" +
                    "			\"Index\" : 0,\n" +
                    "			\"Name\" : \"android-47369ed6b22f9bf6\",\n" +
                    "			\"Mac\" : \"8c:3a:e3:61:5e:06\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : false,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"Sam\"" +
                    "		}, {\n" +
                    "			\"Index\" : 0,\n" +
                    "			\"Name\" : \"ACER-AS3830TG\",\n" +
                    "			\"Mac\" : \"b8:70:f4:83:4b:9a\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : true,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"--\"" +
                    "		}, {\n" +
                    "			\"Index\" : 0,\n" +
                    "			\"Name\" : \"DemoBookAir\",\n" +
                    "			\"Mac\" : \"9c:f3:87:d3:31:ee\",\n" +
                    "			\"Block\" : false,\n" +
                    "			\"ScheduleBlock\" : false,\n" +
                    "			\"BlockActivated\" : false,\n" +
                    "			\"Status\" : true,\n" +
                    "			\"OwnerIndex\" : 0,\n" +
                    "			\"Location\" : \"--\"" +
                    "		}\n" +
                    "	],\n" +
                    "	\"Rules\" : []\n" +
                    "}"
            ,


            "DeleteMeshClientProfileList",
                    "{\n" +
                    "	\"DeleteMeshClientProfileListResult\" : \"OK\"\n" +
                    "}"
            ,

            "ResetAllBlockedMeshClient",
                    "{ \"ResetAllBlockedMeshClientResult\": \"OK\" }"
            ,

            "BlockMeshClient",
                    "{ \"BlockMeshClientResult\": \"OK\" }"
            ,

            "GetMeshClientProfile",
                    "{\n" +
                    "	\"GetMeshClientProfileResult\" : \"OK\",\n" +
                    "	\"Index\" : 0,\n" +
                    "	\"Name\" : \"Pat\",\n" +
                    "	\"Status\" : true,\n" +
                    "	\"Block\" : false,\n" +
                    "	\"StartDate\" : \"\",\n" +
                    "	\"BlockTime\" : \"\",\n" +
                    "	\"IP\" : \"192.168.0.208\",\n" +
                    "	\"MAC\" : \"c0:ee:fb:04:dd:50\",\n" +
                    "	\"ScheduleBlock\" : false,\n" +
                    "	\"FromHour\" : 0,\n" +
                    "	\"FromMinute\" : 0,\n" +
                    "	\"ToHour\" : 0,\n" +
                    "	\"ToMinute\" : 0,\n" +
                    "	\"WeekDay\" : \"\",\n" +
                    "	\"BlockActivated\" : false,\n" +
                    "	\"ConnectedHostName\" : \"pat\",\n" +
                    "	\"Rules\" : []\n" +
                    "}"
            ,


            "SetMeshClientProfile",
                    "{ \"SetMeshClientProfileResult\": \"OK\" }"
            ,

            "SetAccountPassword",
                    "{ \"SetAccountPasswordResult\": \"OK\" }"
            ,

            "GetApWanAllSettings",
                    "{\n" +
                    "	\"GetApWanAllSettingsResult\": \"OK\",\n" +
                    "	\"WanType\": \"PPPoE\",\n" +
                    "	\"Username\": \"user@isp.example\",\n" +
                    "	\"Password\": \"PPPOE_PASSWORD_PLACEHOLDER\",\n" +
                    "	\"ConnectionType\": 0,\n" +
                    "	\"AutoDetection\": 0,\n" +
                    "	\"RoutingMode\": 0,\n" +
                    "	\"IPAddress\": \"203.0.113.236\",\n" +
                    "	\"SubnetMask\": \"255.255.255.255\",\n" +
                    "	\"Gateway\": \"168.95.98.254\",\n" +
                    "	\"DNS\": {\n" +
                    "		\"Primary\": \"168.95.192.1\",\n" +
                    "		\"Secondary\": \"168.95.1.1\"\n" +
                    "	},\n" +
                    "	\"IPType\": \"\",\n" +
                    "	\"ServerGateway\": \"168.95.98.254\"\n" +
                    "}"
            ,


            "GetLanSettings",
                    "{\n" +
                    "	\"GetLanSettingsResult\" : \"OK\",\n" +
                    "	\"IPAddress\" : \"192.168.0.1\",\n" +
                    "	\"SubnetMask\" : \"255.255.255.0\",\n" +
                    "	\"DHCPServerEnabled\" : true,\n" +
                    "	\"DHCPLeaseTime\" : \"Half day\",\n" +
                    "	\"DHCPStartIP\" : \"192.168.0.100\",\n" +
                    "	\"DHCPEndIP\" : \"192.168.0.250\",\n" +
                    "	\"DomainName\" : \"acme.example\"\n" +
                    "}\n",


            "SetApWanAllSettings",
                    "{ \"SetApWanAllSettingsResult\": \"OK\" }",

            "GetBaseStatus",
                    "{\n" +
                    "	\"GetBaseStatusResult\" : \"OK\",\n" +
                    "	\"AutoFWUpgrade\" : 1,\n" +
                    "	\"ExternalIP\" : \"203.0.113.46\",\n" +
                    "	\"FwVersion\" : \"1.50.13.1\",\n" +
                    "	\"MainIP\" : \"192.168.0.1\",\n" +
                    "	\"ProductCode\" : \"EMR3000\",\n" +
                    "	\"UpTime\" : \"19 hours 39 min 2 sec\"\n" +
                    "}",

             "SetFWAutoUpgrade",
                    "{\n \"SetFWAutoUpgradeResult\" : \"OK\"\n}",

             "ExecuteFirmwareUpgrade",
                    "{\n" +
                    " \"ExecuteFirmwareUpgradeResult\" : \"OK\",\n" +
                    " \"NewFirmware\" : true,\n" +
                    " \"DownloadStatus\" : 100,\n" +
                    " \"FileSize\" : \"10000\",\n" +
                    " \"release_date\" : \"2019/11/29\",\n" +
                    " \"change_log\" : \"Fake test\",\n" +
                    " \"version\" : \"1.0.0.300\"\n" +
                    "}",

            "DownloadMeshDeviceFirmwareStatus",
                    "{\n" +
                    " \"DownloadMeshDeviceFirmwareStatusResult\" : \"OK\"\n" +
                    "}\n\n",

            "DoMeshDeviceFirmwareUpgrade",
                    "{\n" +
                    " \"DoMeshDeviceFirmwareUpgradeResult\" : \"OK\"\n" +
                    "}",

            "GetSysTimeSetting",
                    "{\n" +
                    "	\"GetSysTimeSettingResult\" : \"OK\",\n" +
                    "	\"SupportMethod\" : 3,\n" +
                    "	\"NtpUsedIndex\" : 0,\n" +
                    "	\"TimeZoneID\" : 4,\n" +
                    "	\"NtpServer\" : \"time.google.com\",\n" +
                    "	\"AutoDetection\" : 1,\n" +
                    "	\"Year\" : 2017,\n" +
                    "	\"Month\" : 4,\n" +
                    "	\"Day\" : 10,\n" +
                    "	\"Hour\" : 19,\n" +
                    "	\"Minute\" : 8,\n" +
                    "	\"Second\" : 32,\n" +
                    "	\"CurrentSysTime\" : \"2017\\/04\\/10 19:08:32\",\n" +
                    "	\"DayLightSavingEn\" : 0\n" +
                    "}",

            "GetTimeZoneCapability",
                    "{\n" +
                    "	\"GetTimeZoneCapabilityResult\" : \"OK\",\n" +
                    "	\"ManualDst\" : true,\n" +
                    "	\"CurrentTime\" : \"2017-04-10 19:08 CST+0800\",\n" +
                    "	\"TimeZones\" : [{\n" +
                    "			\"ID\" : 0,\n" +
                    "			\"Name\" : \"UTC-12:00 Kwajalein\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 1,\n" +
                    "			\"Name\" : \"UTC-11:00 Midway Island, Samoa\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 2,\n" +
                    "			\"Name\" : \"UTC-10:00 Hawaii\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 3,\n" +
                    "			\"Name\" : \"UTC-09:00 Alaska\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 4,\n" +
                    "			\"Name\" : \"UTC-08:00 Pacific Time\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 5,\n" +
                    "			\"Name\" : \"UTC-07:00 Arizona\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 6,\n" +
                    "			\"Name\" : \"UTC-07:00 Mountain Time\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 7,\n" +
                    "			\"Name\" : \"UTC-06:00 Mexico\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 8,\n" +
                    "			\"Name\" : \"UTC-06:00 Central Time\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 9,\n" +
                    "			\"Name\" : \"UTC-05:00 Colombia, Panama\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 10,\n" +
                    "			\"Name\" : \"UTC-05:00 Eastern Time\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 11,\n" +
                    "			\"Name\" : \"UTC-04:00 Bolivia, Venezuela\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 12,\n" +
                    "			\"Name\" : \"UTC-04:00 Atlantic Time\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 13,\n" +
                    "			\"Name\" : \"UTC-04:00 Brazil West\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 14,\n" +
                    "			\"Name\" : \"UTC-03:30 Newfoundland\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 15,\n" +
                    "			\"Name\" : \"UTC-03:00 Greenland\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 16,\n" +
                    "			\"Name\" : \"UTC-03:00 Brazil East\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 17,\n" +
                    "			\"Name\" : \"UTC-03:00 Guyana\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 18,\n" +
                    "			\"Name\" : \"UTC-02:00 Mid-Atlantic\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 19,\n" +
                    "			\"Name\" : \"UTC-01:00 Azores\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 20,\n" +
                    "			\"Name\" : \"UTC+00:00 Gambia, Liberia, Morocco\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 21,\n" +
                    "			\"Name\" : \"UTC+00:00 England\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 22,\n" +
                    "			\"Name\" : \"UTC+01:00 Tunisia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 23,\n" +
                    "			\"Name\" : \"UTC+01:00 France, Germany, Italy\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 24,\n" +
                    "			\"Name\" : \"UTC+02:00 South Africa\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 25,\n" +
                    "			\"Name\" : \"UTC+02:00 Greece, Ukraine, Romania, Turkey\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 26,\n" +
                    "			\"Name\" : \"UTC+03:00 Iraq, Jordan, Kuwait\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 27,\n" +
                    "			\"Name\" : \"UTC+03:00 Finland\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 28,\n" +
                    "			\"Name\" : \"UTC+04:00 Armenia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 29,\n" +
                    "			\"Name\" : \"UTC+05:00 Pakistan, Russia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 30,\n" +
                    "			\"Name\" : \"UTC+05:30 Bombay, Calcutta, Madras, New Delhi\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 31,\n" +
                    "			\"Name\" : \"UTC+06:00 Bangladesh, Russia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 32,\n" +
                    "			\"Name\" : \"UTC+07:00 Thailand, Russia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 33,\n" +
                    "			\"Name\" : \"UTC+08:00 Taiwan, China, Hong Kong, Singapore, Western Australia, Russia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 34,\n" +
                    "			\"Name\" : \"UTC+09:00 Japan, Korea\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 35,\n" +
                    "			\"Name\" : \"UTC+09:30 South Australia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 36,\n" +
                    "			\"Name\" : \"UTC+10:00 Guam, Russia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 37,\n" +
                    "			\"Name\" : \"UTC+10:00 Australia\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 38,\n" +
                    "			\"Name\" : \"UTC+11:00 Solomon Islands\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 39,\n" +
                    "			\"Name\" : \"UTC+12:00 Fiji\"\n" +
                    "		}, {\n" +
                    "			\"ID\" : 40,\n" +
                    "			\"Name\" : \"UTC+12:00 New Zealand\"\n" +
                    "		}\n" +
                    "	]\n" +
                    "}",

            "SetSysTimeSetting",
                    "{ \"SetSysTimeSettingResult\": \"OK\" }",

            "DoManualFirmwareUpgrade",
                    "{\n" +
                    "	\"DeviceList\" : [{\n" +
                    "			\"CheckResult\" : \"1\",\n" +
                    "			\"Mac\" : \"8E:DC:96:FA:10:A7\",\n" +
                    "			\"IP\" : \"192.168.1.196\",\n" +
                    "			\"OpMode\" : 0\n" +
                    "		}, {\n" +
                    "			\"CheckResult\" : \"1\",\n" +
                    "			\"Mac\" : \"88:DC:96:A9:A8:F2\",\n" +
                    "			\"IP\" : \"192.168.1.1\",\n" +
                    "			\"OpMode\" : 0\n" +
                    "		}, {\n" +
                    "			\"CheckResult\" : \"1\",\n" +
                    "			\"Mac\" : \"8E:DC:96:6C:87:77\",\n" +
                    "			\"IP\" : \"192.168.1.138\",\n" +
                    "			\"OpMode\" : 0\n" +
                    "		}, {\n" +
                    "			\"CheckResult\" : \"1\",\n" +
                    "			\"Mac\" : \"8E:DC:96:CC:33:89\",\n" +
                    "			\"IP\" : \"192.168.1.239\",\n" +
                    "			\"OpMode\" : 1\n" +
                    "		}, {\n" +
                    "			\"CheckResult\" : \"1\",\n" +
                    "			\"Mac\" : \"8E:DC:96:CC:33:89\",\n" +
                    "			\"IP\" : \"192.168.1.239\",\n" +
                    "			\"OpMode\" : 1\n" +
                    "		}\n" +
                    "	],\n" +
                    "	\"DoManualFirmwareUpgradeResult\" : \"OK\",\n" +
                    "	\"ResponseAction\" : 2\n" +
                    "}\n",

            "ResetAllDevices",
                    "{ \"ResetAllDevicesResult\": \"OK\" }",

            "GetInternetStatus",
                    "{ \"GetInternetStatusResult\": \"OK\", \"InternetStatus\": 1 }",

            "RebootAllDevices",
                    "{ \"RebootAllDevicesResult\": \"OK\" }",

            "GetDaylightSavingSetting",
                    "{ \"GetDaylightSavingSettingResult\": \"OK\", \"DayLightSavingEn\": 1, " +
                    "\"DayLightSavingStartMonth\": 3, \"DayLightSavingStartWeek\": 2, " +
                    "\"DayLightSavingStartDay\": 6, \"DayLightSavingStartHour\": 3, " +
                    "\"DayLightSavingEndMonth\": 11, \"DayLightSavingEndWeek\": 1, " +
                    "\"DayLightSavingEndDay\": 6, \"DayLightSavingEndHour\": 1 }",
    };
}
