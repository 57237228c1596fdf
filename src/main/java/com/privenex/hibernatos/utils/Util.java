/*
 * Collects device and app helpers. It sorts package names by app label and queries the lock screen
 * and keyguard, using public APIs on newer levels and reflection into an internal lock class on
 * older ones. It converts dp/sp to pixels, reads the status bar height, and encrypts and decrypts
 * strings with DES using a key from a static field, with Base64 text. Many methods here use the
 * application context from App.getContext(). Most methods log and fall back to a default value
 * instead of throwing.
 */
package com.privenex.hibernatos.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;

import com.privenex.hibernatos.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Util {


    /**
     * Orders package names by their app labels, looked up on every comparison, under the
     * default-locale Collator; a sort of n names therefore does on the order of n log n label
     * lookups.
     */
    public static final Comparator<String> APP_ALPHA_COMPARATOR = new Comparator<String>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(String lhs, String rhs) {
            Context context = App.getContext();
            return sCollator.compare(PackageHelper.getAppLabel(context, lhs), PackageHelper.getAppLabel(context, rhs));
        }
    };

    /**
     * Key material for encrypt and decrypt. DESKeySpec uses the first 8 bytes of its UTF-8
     * encoding, so changing it makes previously encrypted values undecryptable.
     */
    static private String cryptoPass = "CRYPTO_PASS_PLACEHOLDER";

    /**
     * Reads the secure setting only below API 26. On newer levels, or when the setting is unset,
     * the result is -1.
     */
    public static long getLockAfterScreenOffTimeout() {
        long timeout = -1;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            timeout = Settings.Secure.getLong(App.getContext().getContentResolver(), "lock_screen_lock_after_timeout", -1);

        return timeout;
    }

    /**
     * Defaults to true, and API 26 and up return true without checking. Below that, reflection
     * builds the internal lock utility with the app context. M and later call the overload that
     * takes the user id from userID(). Any failure is logged and leaves true.
     */
    public static boolean isPowerButtonInstantlyLocksOn() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return result;
        try {
            final Class<?> lockPatternUtilsCls = Class.forName("com.android.internal.widget.LockPatternUtils");
            final Object lockPatternUtils = lockPatternUtilsCls.getConstructor(Context.class).newInstance(App.getContext());
            Method getPowerButtonInstantlyLocks = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getPowerButtonInstantlyLocks = lockPatternUtilsCls.getMethod("getPowerButtonInstantlyLocks", int.class);
                // The reflected result goes through String.valueOf and Boolean.valueOf, so only a
                // value printing as "true" (any case) gives true.
                result = Boolean.valueOf(String.valueOf(getPowerButtonInstantlyLocks.invoke(lockPatternUtils, Util.userID())));
            } else {
                getPowerButtonInstantlyLocks = lockPatternUtilsCls.getMethod("getPowerButtonInstantlyLocks");
                result = Boolean.valueOf(String.valueOf(getPowerButtonInstantlyLocks.invoke(lockPatternUtils)));
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public static boolean isScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) App.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Reports whether the keyguard currently restricts input, and logs the value.
        boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        LogHelper.log("isScreenLocked   " + isLocked);
        return isLocked;
    }

    public static int userID() {
        int userId = 0;
        try {
            // At or below API 17, or if the reflected myUserId call fails, the id stays 0.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                UserHandle userHandle = android.os.Process.myUserHandle();
                Method getUserId = UserHandle.class.getMethod("myUserId");
                userId = Integer.valueOf(String.valueOf(getUserId.invoke(userHandle)));
            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return userId;
    }

    public static boolean isLockScreenDisabled(Context context) {
        boolean isDisabled = true;

        // From API 23, "disabled" means the keyguard reports no secure PIN, pattern or password.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            isDisabled = !keyguardManager.isDeviceSecure();
        }else{

            try {
                final Class<?> lockPatternUtilsCls = Class.forName("com.android.internal.widget.LockPatternUtils");
                final Object lockPatternUtils = lockPatternUtilsCls.getConstructor(Context.class).newInstance(context);
                Method isLockScreenDisabled = lockPatternUtilsCls.getMethod("isLockScreenDisabled");
                try {
                    // An exception thrown inside the reflected call leaves the default true. The
                    // outer catch handles failures to load the class, build it or find the method,
                    // and reports false instead.
                    isDisabled = Boolean.valueOf(String.valueOf(isLockScreenDisabled.invoke(lockPatternUtils)));
                } catch (InvocationTargetException e) {
                    LogHelper.logx(e);
                }

            } catch (Exception e) {
                isDisabled = false;
                LogHelper.logx(e);
            }
        }

        return isDisabled;

    }

    public static boolean isLockScreenEnabled(Context c) {
        // The exact inverse of isLockScreenDisabled, including its fallbacks.
        return !isLockScreenDisabled(c);
    }


    public static void closeNotificationPanel() {
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Uses the application context rather than a caller-supplied one.
        App.getContext().sendBroadcast(closeDialog);
    }

    public static int convertDpToPx(float dp) {
        Resources r = App.getContext().getResources();
        // applyDimension multiplies by the display density, and the cast truncates. For example,
        // 10dp at density 1.5 gives 15 px, and 1.3dp gives 1.95 truncated to 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int convertSpToPx(float sp) {
        Resources r = App.getContext().getResources();
        // For sp, the scale also includes the user's font-size setting.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }


    /**
     * The key comes from cryptoPass. "DES" leaves mode and padding to the provider's default.
     * Base64.DEFAULT output contains line breaks. On any of the listed exceptions, the stack trace
     * is printed and the input is returned unchanged, so a caller cannot tell failure from success
     * by the type of the result. A null str throws NullPointerException, which is not caught.
     */
    public static String encrypt(String str) {
        String encrypted = str;
        try {
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] clearText = str.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            encrypted = Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);


        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Reverses encrypt with the same key and transformation. On any of the listed crypto
     * exceptions, the input text is returned unchanged. Base64.decode throws
     * IllegalArgumentException on malformed input, which is not caught here.
     */
    public static String decrypt(String str) {
        String decrypted = str;
        try {
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] encrypedPwdBytes = Base64.decode(str, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));
            // new String uses the platform default charset, UTF-8 on Android, matching the
            // explicit UTF8 used by encrypt.
            decrypted = new String(decrypedValueBytes);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    static public int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the framework has no such dimension, so the method then
        // returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    static public List<String> sortAppsAlpha(List<String> appList) {
        // Sorts the caller's list in place and returns that same list. An unmodifiable list makes
        // Collections.sort throw UnsupportedOperationException.
        java.util.Collections.sort(appList, Util.APP_ALPHA_COMPARATOR);
        return appList;
    }

}
