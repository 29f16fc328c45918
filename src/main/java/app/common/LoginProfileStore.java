/*
 * Keeps DeviceInfo profiles as a single Gson JSON array under the key Profiles in the private
 * LOGINPROFILE preferences. Every change loads the whole list, edits it in memory and writes all
 * of it back. addProfile puts the new entry first, and removeProfile drops the first entry whose
 * SSID matches.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.MelbeRel.EnMesh.gatt.DeviceInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginProfileStore {

    public LoginProfileStore(){
    }

    public static void saveProfiles(Context context, List<DeviceInfo> profiles){
        SharedPreferences prefs = context.getSharedPreferences("LOGINPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String jsonProfiles = gson.toJson(profiles);
        editor.putString("Profiles", jsonProfiles);
        // commit writes synchronously, so the data is stored when this returns.
        editor.commit();
    }

    public static void addProfile(Context context, DeviceInfo deviceInfo){
        List<DeviceInfo> deviceProfiles = loadProfiles(context);
        List<DeviceInfo> saveData;
        if(deviceProfiles == null)
            deviceProfiles = new ArrayList<DeviceInfo>();

        saveData = new ArrayList<DeviceInfo>();

        // The new profile goes in front of the older ones. An existing entry with the same SSID is
        // kept, so duplicates are possible.
        saveData.add(deviceInfo);

        for (int i = 0; i < deviceProfiles.size(); i++) {
            saveData.add(deviceProfiles.get(i));
        }
        saveProfiles(context, saveData);
    }

    public static void removeProfile(Context context, DeviceInfo deviceInfo){
        ArrayList<DeviceInfo> deviceProfiles = loadProfiles(context);
        if(deviceProfiles != null){
            for (int i = 0; i < deviceProfiles.size(); i++) {
                if(deviceProfiles.get(i).getSsid().equals(deviceInfo.getSsid())) {
                    deviceProfiles.remove(i);
                    break;
                }
            }
            // Written back even when no SSID matched; if nothing is stored yet, storage is left
            // untouched.
            saveProfiles(context, deviceProfiles);
        }
    }

    public static ArrayList<DeviceInfo> loadProfiles(Context context){
        ArrayList<DeviceInfo> profileList;
        SharedPreferences prefs = context.getSharedPreferences("LOGINPROFILE", Context.MODE_PRIVATE);
        if(prefs.contains("Profiles")){
            String jsonProfiles = prefs.getString("Profiles", null);
            DeviceInfo[] profileItems = new Gson().fromJson(jsonProfiles, DeviceInfo[].class);
            List<DeviceInfo> deviceProfiles = Arrays.asList(profileItems);
            // Copied into an ArrayList because Arrays.asList is fixed-size and removeProfile calls
            // remove on the result.
            profileList = new ArrayList<DeviceInfo>(deviceProfiles);
            return  profileList;
        }
        // Returns null, not an empty list, when nothing has ever been saved.
        return null;
    }
}
