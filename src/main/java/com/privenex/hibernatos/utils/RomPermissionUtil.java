/*
 * Detects the device's vendor ROM by model substrings, manufacturer, build properties or a
 * reflected method, and checks whether this app's floating-window permission is granted.
 * needsOverlayPermissionDialog ORs three of the detectors. isMiuiFloatWindowEnablePreV7 uses the
 * version-name test to pick between two permission checks. One check calls AppOpsManager.checkOp
 * through reflection; the other tests a bit in this app's ApplicationInfo.flags. Reflection and
 * package-lookup failures from the permission checks reach the caller as checked exceptions, while
 * the detectors return false on failure.
 */
package com.privenex.hibernatos.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import com.privenex.hibernatos.permission.BuildProperties;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RomPermissionUtil {

    /**
     * Used only by checkOp's error log.
     */
    private static final String TAG = "MIUIPermissionUtil";

    /**
     * Build property keys. isMIUI counts the ROM as detected when any one of these three has a
     * value.
     */
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    /**
     * Lowercase substrings searched for in the lowercased Build.MODEL by isHongMi; a single match
     * is enough for true.
     */
    static private final String[] hms = new String[] { "hm", "2012022", "2012023",
            "2013022", "2013023", "2013028", "2014011", "2014017" };

    /**
     * Gets AppOpsManager.checkOp(int, int, String) by reflection and calls it with the op code,
     * the Binder calling uid and this app's package name. Returns true only when the mode is
     * MODE_ALLOWED.
     */
    private static boolean checkOp(Context context, int op) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        int granted = 1;
        // The app-ops service is only used from API 19; lower levels log an error and report not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            Class<AppOpsManager> opsClass = AppOpsManager.class;
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Integer.TYPE;
            paramTypes[1] = Integer.TYPE;
            paramTypes[2] = String.class;
            // getMethod throws NoSuchMethodException if the signature is absent; the exception
            // propagates because the method declares it.
            Method method = opsClass.getMethod("checkOp", paramTypes);
            Object[] args = new Object[3];
            args[0] = Integer.valueOf(op);
            // Outside a binder transaction, getCallingUid returns this process's own uid, so the
            // check applies to this app.
            args[1] = Integer.valueOf(Binder.getCallingUid());
            args[2] = context.getApplicationContext().getPackageName();
            // An exception thrown inside checkOp arrives wrapped in InvocationTargetException,
            // which is also passed on to the caller.
            int mode = ((Integer)method.invoke(appOpsManager, args)).intValue();
            if (mode != AppOpsManager.MODE_ALLOWED)
                granted = 0;
            return granted != 0;
        }
        Log.e(TAG, "Below API 19 cannot invoke!");
        return false;
    }

    /**
     * Returns true when Build declares a public method named hasSmartBar. getMethod throws when
     * the method is absent, so the catch supplies false in that case.
     */
    public static boolean isFlyme()
    {
        try
        {
            Method method = Build.class.getMethod("hasSmartBar", new Class[0]);
            if (method != null)
                return true;
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

    public static boolean isHongMi()
    {
        boolean result = false;
        // Scans every entry without stopping at the first hit and returns once the index passes
        // the end. Example: a model "Foo HM2" lowercases to "foo hm2", which contains "hm", so the
        // result is true. Any model containing the letters hm anywhere matches the same way.
        for (int i = 0; ; i++)
        {
            if (i < hms.length)
            {
                String model = Build.MODEL.toLowerCase();
                String prefix = hms[i];
                if (model.contains(prefix))
                    result = true;
            }
            else
            {
                return result;
            }
        }
    }


    /**
     * Prints the manufacturer to standard output, then compares it case-sensitively with one fixed
     * string, so a different capitalization gives false.
     */
    public static boolean isXiaomi() {
        String manufacturer = Build.MANUFACTURER;
        System.out.println("Build.MANUFACTURER = " + manufacturer);
        return manufacturer.equals("Xiaomi");
    }

    public static boolean isMIUI() {
        boolean result = false;
        try {
            // A call in this block declares IOException, which the catch turns into false.
            BuildProperties buildProperties = BuildProperties.newInstance();
            // Each property is read twice: once for these logs and once for the test below.
            LogHelper.log("KEY_MIUI_VERSION_CODE " + buildProperties.getProperty(KEY_MIUI_VERSION_CODE, null));
            LogHelper.log("KEY_MIUI_VERSION_NAME " + buildProperties.getProperty(KEY_MIUI_VERSION_NAME, null));
            LogHelper.log("KEY_MIUI_INTERNAL_STORAGE " + buildProperties.getProperty(KEY_MIUI_INTERNAL_STORAGE, null));

            // false only when all three keys are absent. A value for any one of them gives true.
            if (buildProperties.getProperty(KEY_MIUI_VERSION_CODE, null) == null
                    && buildProperties.getProperty(KEY_MIUI_VERSION_NAME, null) == null
                    && buildProperties.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) == null) {
                result = false;
            } else {
                result = true;
            }
        } catch (final IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Reads the version-name property and reports true if it contains the character 6. For
     * example, "V6" gives true and "V5" false, and a 6 anywhere else in the value also counts. A
     * missing property or any exception gives false.
     */
    public static boolean isMIUI6() {
        try {
            final BuildProperties prop = BuildProperties.newInstance();
            String miui6 = prop.getProperty(KEY_MIUI_VERSION_NAME, null);
            if (miui6 != null) {
                return miui6.contains("6");
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }

        return false;
    }

    /**
     * For miui 6：使用AppOpsManager类判断用户是否授权了指定权限
     */
    public static boolean isMiuiFloatWindowEnable4V6(Context context) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        //AppOpsManager.OP_SYSTEM_ALERT_WINDOW in miui 6 is 24;
        return checkOp(context, 24);
    }

    /*
    * For miui 5：查看包信息 flag
    * */
    public static boolean isMiuiFloatWindowEnablePreV6(Context context) throws PackageManager.NameNotFoundException
    {
        // API 19 tests bit 25 and every other level tests bit 27. For example, on API 19 a flags
        // value with 0x02000000 set yields true.
        int sdkInt = Build.VERSION.SDK_INT;
        //bit 1 << 27
        int bit27 = 134217728;
        //bit 1 << 25
        int bit25 = 33554432;

        int filterFlag = 0;
            PackageManager pm = context.getPackageManager();
            // Looks up this app's own package. A NameNotFoundException propagates to the caller.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (sdkInt == 19)
            {
                filterFlag = bit25;
            }
            else
            {
                filterFlag = bit27;
            }

            // true when the chosen bit is set in this app's ApplicationInfo.flags.
            boolean result = (applicationInfo.flags & filterFlag)!=0;
            LogHelper.log("isFloatingWindowAllowed enabled "+result);
            return result;


    }

    /**
     * If the version name contains 6, the AppOps check runs with op 24; otherwise the package-flag
     * check runs. Exceptions from either propagate.
     */
    public static boolean isMiuiFloatWindowEnablePreV7(Context context) throws PackageManager.NameNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        if (isMIUI6()) {
            return isMiuiFloatWindowEnable4V6(context);
        } else {
            return isMiuiFloatWindowEnablePreV6(context);
        }
    }


    /**
     * Opens the system app-info page for the given package through the helper library.
     */
    public static void showPermissionPage(Context context, String packageName) {
        IntentHelper.showAppInfoPage(context, packageName);
    }

    /**
     * The || stops at the first detector that returns true, so later detectors and isXiaomi's
     * console print are skipped. Any exception from a detector is logged and treated as false.
     */
    public static boolean needsOverlayPermissionDialog() {
        boolean enableDialog;
        try {
            enableDialog = RomPermissionUtil.isFlyme() || RomPermissionUtil.isHongMi() || RomPermissionUtil.isXiaomi();
        }catch(Exception e){
            LogHelper.logx(e);
            enableDialog = false;
        }
        return enableDialog;
    }
}
