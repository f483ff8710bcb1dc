/*
 * Resolves one device id per process and keeps it in static fields shared by all instances. It
 * tries, in order, shared preferences, a text file on external storage, an id derived from the
 * telephony device id or ANDROID_ID, and finally a random UUID. Whatever is chosen is written back
 * to both shared preferences and the external file, so later runs find it in the first source.
 * dev_val records the origin: the raw telephony id when that was used, otherwise DEFAULT_VAL.
 */
package com.ixnodor.agent.app.mobile.events;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

public class DeviceUuidFactory {
    protected static final String IXNODOR_SD_PATH = "cloudwisesdk";
    protected static final String DEFAULT_VAL = "uuid";
    protected static final String PREFS_DEVICE_ID = "device_id_1.4.7";
    protected static final String PREFS_DEVICE_VALUE = "device_id_value_1.4.7";
    protected static final String PREFS_FILE = "device_id_1.4.7.xml";
    protected static final String UID_SD_SPLIT = "&&";
    protected static String dev_val = "";
    /**
     * Volatile so the unlocked first check in the constructor sees a value published by another
     * thread; once it is set, the constructor does nothing.
     */
    protected static volatile String uuid;

    class UidInfo {
        public String uid;
        public String val;
    }

    public DeviceUuidFactory(Context context) {
        // Double-checked locking: only the first construction in a process runs the lookup, and
        // threads racing with it wait on the class lock and then skip the work.
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    UidInfo uidinfo = readUidFromSP(context, prefs);
                    if (uidinfo != null) {
                        uuid = uidinfo.uid;
                        dev_val = uidinfo.val;
                    } else {
                        uidinfo = readUidFromSD(context);
                        if (uidinfo != null) {
                            uuid = uidinfo.uid;
                            dev_val = uidinfo.val;
                        }
                    }
                    if (uidinfo == null) {
                        uidinfo = getUUID(context);
                        if (uidinfo == null) {
                            uuid = UUID.randomUUID().toString();
                            dev_val = DEFAULT_VAL;
                        } else {
                            uuid = uidinfo.uid;
                            dev_val = uidinfo.val;
                        }
                    }
                    // Both stores are rewritten even when the id was just read from one of them,
                    // so a deleted preferences file or external file is restored from the other.
                    saveUidToSP(prefs, uuid, dev_val);
                    // The external copy holds both values in one string, e.g. uuid "ab12" and
                    // value "uuid" are written as "ab12&&uuid" for splitUid to read back.
                    saveUidToSD(context, uuid + UID_SD_SPLIT + dev_val);
                }
            }
        }
    }

    /**
     * Returns a name-based UUID from the telephony device id when READ_PHONE_STATE is granted.
     * nameUUIDFromBytes hashes the input, so the same device id always yields the same uid.
     */
    private UidInfo getUUID(Context context) {
        String androidId = null;
        String val = null;
        boolean hasPermission = false;
        try {
            if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }
            if (hasPermission) {
                androidId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } catch (Exception e) {
            androidId = null;
        }
        val = androidId;
        try {
            if (androidId == null || androidId.equals("")) {
                String secureAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Current millis and nanos are appended to ANDROID_ID, so this branch gives a
                // different uid on every call; it stays stable only through the stored copies. A
                // null ANDROID_ID leaves "" and falls through to a random UUID.
                androidId = secureAndroidId == null ? ""
                        : secureAndroidId + "_" + System.currentTimeMillis() + "_" + System.nanoTime();
                val = DEFAULT_VAL;
            }
            String uniqueId = null;
            try {
                if (androidId == null || androidId.equals("")) {
                    uniqueId = UUID.randomUUID().toString();
                    val = DEFAULT_VAL;
                } else {
                    UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    uniqueId = deviceUuid.toString();
                }
            } catch (Exception e) {
                // An encoding failure from getBytes also ends in a random UUID, marked with
                // DEFAULT_VAL.
                uniqueId = UUID.randomUUID().toString();
                val = DEFAULT_VAL;
            }
            UidInfo uidinfo = new UidInfo();
            uidinfo.uid = uniqueId;
            uidinfo.val = val;
            return uidinfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null unless both keys are present, which sends the constructor on to the external
     * file.
     */
    private UidInfo readUidFromSP(Context context, SharedPreferences prefs) {
        UidInfo ret = new UidInfo();
        try {
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            String val = prefs.getString(PREFS_DEVICE_VALUE, null);
            if (id == null) {
                return null;
            }
            if (val == null) {
                return null;
            }
            ret.uid = id;
            ret.val = val;
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean saveUidToSP(SharedPreferences prefs, String uid, String val) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_DEVICE_ID, uid);
            editor.putString(PREFS_DEVICE_VALUE, val);
            // commit writes synchronously; its result and this method's boolean are not checked by
            // the constructor.
            editor.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private UidInfo readUidFromSD(Context context) {
        try {
            // The file lives in a subdirectory of the external storage root and is named after the
            // package, e.g. "<package>.txt". Reading needs WRITE_EXTERNAL_STORAGE and mounted
            // storage, and any failure returns null.
            if (!isSDPermission(context)) {
                return null;
            }
            if (!isSdCardExist()) {
                return null;
            }
            String sdcardPath = getSDPath();
            if (sdcardPath == null) {
                return null;
            }
            String packageName = context.getPackageName();
            File file = new File(sdcardPath, packageName + ".txt");
            if (!file.exists()) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuffer buffer = new StringBuffer();
            while (true) {
                String readline = reader.readLine();
                if (readline == null) {
                    break;
                }
                // Lines are joined with no separator, so a value split across lines is read as one
                // string.
                buffer.append(readline);
            }
            reader.close();
            return splitUid(buffer.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private boolean saveUidToSD(Context context, String values) {
        try {
            if (!isSDPermission(context)) {
                return false;
            }
            if (!isSdCardExist()) {
                return false;
            }
            String sdcardPath = getSDPath();
            if (sdcardPath == null) {
                return false;
            }
            String packageName = context.getPackageName();
            File file = new File(sdcardPath, packageName + ".txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter without append replaces the whole file with the new values.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(values);
            writer.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getSDPath() {
        try {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File path = new File(sdcardPath, IXNODOR_SD_PATH);
            // Creates the subdirectory on first use so the file can be written into it.
            if (!path.exists()) {
                path.mkdirs();
            }
            return path.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isSDPermission(Context context) {
        try {
            if (context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isSdCardExist() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private UidInfo splitUid(String uidvlas) {
        try {
            if (uidvlas.indexOf(UID_SD_SPLIT) != -1) {
                // split drops trailing empty strings, so "ab12&&" gives one part and returns null.
                // "a&&b&&c" gives uid "a" and val "b", and the rest is ignored.
                String[] uids = uidvlas.split(UID_SD_SPLIT);
                if (uids.length >= 2) {
                    UidInfo ret = new UidInfo();
                    ret.uid = uids[0].toString();
                    ret.val = uids[1].toString();
                    return ret;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getDeviceUuid() {
        return uuid;
    }

    public String getDeviceValue() {
        return dev_val;
    }
}
