package cn.drasato.xxt.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

/**
 * 获取唯一标识的设备的UUID
 * 
 */
public class UniqueID {

    private static final String TAG = UniqueID.class.getName();
    private static String dvid;

    /**
     * The id is computed once per process and cached; the synchronized method keeps concurrent
     * first calls from building two different ids.
     */
    public synchronized static String getUUID(Context context) {
        if (TextUtils.isEmpty(dvid)) {
            dvid = deviceUniqueIdentifier(getAndroidID(context), getIMEI(context));
        }
        return dvid;
    }

    /**
     * 获取ANDROID_ID
     * 
     * @param context
     * @return
     */
    private static String getAndroidID(Context context) {
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "Settings.Secure.ANDROID_ID: " + androidId);

        return androidId;
    }

    /**
     * 获取IMEI，IMEI是国际移动设备识别码（International Mobile Equipment Identity）
     * 
     * @param context
     * @return
     */
    private static String getIMEI(Context context) {

        // Stays empty when the phone-state permission is missing or the telephony service is
        // unavailable.
        String tm_device_id = "";
        boolean hasCallingOrSelfPermission = context
                .checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (hasCallingOrSelfPermission) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm == null) {
                Log.d(TAG, "get TELEPHONY_SERVICE failed.");
            } else {
                tm_device_id = tm.getDeviceId();

            }
        }
        return tm_device_id;
    }

    /**
     * 获取唯一标识的设备的UUID
     * 
     * @param androidID
     * @param imei
     * @return
     */
    private static String deviceUniqueIdentifier(String androidID, String imei) {
        if (null == androidID) {
            androidID = "";
        }

        if (null == imei) {
            imei = "";
        }

        // The most significant half comes from the ANDROID_ID hash and the least significant half
        // from the IMEI hash, so the same device gets the same id in every process.
        UUID deviceUUID = new UUID(androidID.hashCode(), imei.hashCode());

        return deviceUUID.toString();
    }
}
