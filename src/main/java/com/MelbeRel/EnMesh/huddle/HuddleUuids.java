package com.MelbeRel.EnMesh.huddle;

import java.util.HashMap;

/**
 * Utility class for mapping known UUIDs to human-readable names.
 */
public class HuddleUuids
{
    /**
     * Keys are lowercase UUID strings and lookups match exactly, so the same UUID in uppercase
     * returns null.
     */
    private static HashMap<String, String> nameMap = new HashMap<>();
    public static String characteristicUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        nameMap.put("ea991ec7-5b7e-4a9c-896c-f8a5e4c9e738", "Huddle Service");
        nameMap.put("b5ba5323-a902-4ee5-82f2-417da538fc32", "Huddle Characteristic");
    }

    /**
     * Looks up a readable name for the given UUID
     * @param uuid UUID string
     * @return name or null if not found
     */
    public static String lookupName(String uuid)
    {
        return nameMap.get(uuid);
    }

}
