/*
 * Gathers facts about the device, the app, the screen, the network and the location, and also
 * converts display units, makes view ids and does decimal arithmetic, all through static methods
 * in nested classes. getGeoLocation starts from the coordinates saved through PrefUtil. On a first
 * request, when an Android ID exists, it replaces them with the network provider's last known fix
 * and saves that back, so later re-requests reuse the stored pair. Two pieces of static state are
 * shared across calls: the pending location listener and the view id counter used before API 17.
 * Errors go to LogUtil, which prints only when logging mode is on.
 */
package jp.co.cydalor.polymorphicads.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cydalor.polymorphicads.constant.NetworkType;
import jp.co.cydalor.polymorphicads.constant.ScreenOrientation;
import jp.co.cydalor.polymorphicads.dto.ad.GeoLocation;
import jp.co.cydalor.polymorphicads.dto.info.AppInfo;
import jp.co.cydalor.polymorphicads.dto.info.DeviceInfo;
import jp.co.cydalor.polymorphicads.dto.info.ScreenSize;

/**
 * デバイス系に関するユーティリティークラス
 */
public class DeviceUtil {

    /**
     * System関係の処理を扱うクラスです
     */
    public static class SystemInfo {

        /**
         * The location listener of the last request, removed before the next one registers.
         */
        private static LocationListener geoListener;

        /**
         * 指定したパッケージがインストールされているかチェック.
         *
         * @param context   Context
         * @param packageName   packageName
         * @return true: インストール済, false: 未インストール
         */
        public static boolean isPackageInstalled(Context context, String packageName) {
            // The returned ApplicationInfo is discarded; only whether the lookup throws
            // NameNotFoundException decides the answer.
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * インストールされているアプリのリストを返します
         */
        public static List<String> getInstalledPackages(Context context) {
            PackageManager pm = context.getPackageManager();
            // GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but kept their data,
            // so a name in the result does not guarantee the app is currently installed.
            int flags = PackageManager.GET_UNINSTALLED_PACKAGES
                    | PackageManager.GET_SHARED_LIBRARY_FILES
                    | PackageManager.GET_META_DATA;
            List<ApplicationInfo> mInstalledAppList = pm.getInstalledApplications(flags);
            List<String> appList = new ArrayList<>();
            // Only package names are kept, in the order PackageManager returns them.
            for (ApplicationInfo app : mInstalledAppList) {
                appList.add(app.packageName);
            }
            return appList;
        }

        /**
         * AndroidIdが未設定か
         *
         * @param context Context
         * @return true: 未設定, false: 設定済
         */
        public static boolean hasNoAndroidId(Context context) {
            // Only null counts as "no ID"; an empty string returned here is treated as a set ID.
            final String androidID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return androidID == null;

        }

        /**
         * LocalIpAddress取得.
         *
         * @return LocalIpAddress
         * @throws SocketException SocketException
         */
        public static String getLocalIpAddress() throws SocketException {
            // Interfaces and their addresses are scanned in enumeration order, and the first
            // address that is IPv4 and not loopback is returned at once. IPv6 addresses are
            // skipped, and the empty string comes back when nothing matches.
            String ret = "";

            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
            return ret;
        }

        /**
         * 位置情報を取得します
         * 取得できた場合は共有プリファレンスに保存します
         *
         * @param context     Context
         * @param reAdRequest 広告の再リクエストか
         * @return 位置情報
         */
        public static GeoLocation getGeoLocation(Context context, Boolean reAdRequest) {
            // The saved coordinates are loaded first, with "0" when nothing was ever saved, so
            // every path that skips the location lookup still returns the last stored pair.
            GeoLocation geoInfo = new GeoLocation();
            // Preference keys are looked up by resource name at run time and then turned into key
            // strings inside PrefUtil.
            int str_id_latitude = context.getResources()
                    .getIdentifier("pref_key_geo_latitude", "string", context.getPackageName());
            int str_id_longitude = context.getResources()
                    .getIdentifier("pref_key_geo_longitude", "string", context.getPackageName());
            geoInfo.setLatitude(PrefUtil.getStringOrDefault(context, str_id_latitude, "0"));
            geoInfo.setLongitude(PrefUtil.getStringOrDefault(context, str_id_longitude, "0"));
            try {
                final LocationManager locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // A re-request, or a device without an Android ID, never touches LocationManager
                // and simply returns the saved values.
                if (!reAdRequest && !hasNoAndroidId(context)) {
                    if (locationManager == null) {
                        int str_id_error = context.getResources()
                                .getIdentifier("unknown_error", "string", context.getPackageName());
                        // With no location service, the unknown_error message is logged and the
                        // saved coordinates are returned unchanged.
                        LogUtil.logError(context, str_id_error);
                    } else {
                        // Asks for network-provider updates at most every 300000 ms (5 minutes)
                        // and 1000 m. The listener unregisters after its first fix, or when the
                        // next request replaces it, and this method never waits for it.
                        if (geoListener != null) {
                            // Removing the earlier listener keeps at most one registration from
                            // this method active at a time.
                            locationManager.removeUpdates(geoListener);
                        }
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000L, 1000.0F,
                                geoListener = new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        // 一度受け取ったら更新を止めます
                                        locationManager.removeUpdates(this);
                                    }

                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) {
                                    }

                                    @Override
                                    public void onProviderEnabled(String provider) {
                                    }

                                    @Override
                                    public void onProviderDisabled(String provider) {
                                    }
                                });
                        // The result comes only from this cached fix. The listener registered
                        // above stores nothing, so its update never reaches this return value.
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        // A missing fix writes "0" both into the result and into the preferences,
                        // overwriting any coordinates saved earlier.
                        if (location == null) {
                            geoInfo.setLatitude("0");
                            geoInfo.setLongitude("0");
                            PrefUtil.setString(context, str_id_latitude, "0");
                            PrefUtil.setString(context, str_id_longitude, "0");
                        } else {
                            // The doubles are stored as their decimal text, e.g. 35.6812 becomes
                            // "35.6812", and the same text is saved for the next re-request.
                            geoInfo.setLatitude(String.valueOf(location.getLatitude()));
                            geoInfo.setLongitude(String.valueOf(location.getLongitude()));
                            PrefUtil.setString(context, str_id_latitude,
                                    String.valueOf(location.getLatitude()));
                            PrefUtil.setString(context, str_id_longitude,
                                    String.valueOf(location.getLongitude()));
                        }
                    }
                }
            } catch (SecurityException e) {
                // 位置情報の権限がない場合
                geoInfo.setLatitude("0");
                // The preferences are left as they were; only the returned object is zeroed.
                geoInfo.setLongitude("0");
            }
            return geoInfo;
        }

        /**
         * SDKのバージョンを返します
         *
         * @return SDKバージョン
         */
        public static String getSdkVersion() {
            // A fixed literal that does not depend on the device.
            return "1.3.0";
        }

        /**
         * OSのAPIレベルを返します
         *
         * @return APIレベル
         */
        public static String getOsApiLevel() {
            // Numeric API level as text, e.g. "28" on a device reporting SDK_INT 28.
            return String.valueOf(Build.VERSION.SDK_INT);
        }

        /**
         * 画面サイズ(px)を取得します
         *
         * @param context Activity
         * @return 画面サイズ
         */
        public static ScreenSize getScreenSize(Context context) {
            ScreenSize displayInfo = new ScreenSize();
            // The context must be an Activity, because the window manager is reached through the
            // cast; any other Context throws ClassCastException.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            displayInfo.setWidth(size.x);
            displayInfo.setHeight(size.y);
            return displayInfo;
        }

        /**
         * 端末情報を取得します
         *
         * @return 端末情報
         */
        public static DeviceInfo getDeviceInfo() {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setMaker(Build.MANUFACTURER);
            deviceInfo.setName(Build.MODEL);
            deviceInfo.setHardwareVersion(Build.PRODUCT);
            Locale locale = Locale.getDefault();
            // getDisplayLanguage gives the language name written in the default locale, e.g. "日本語"
            // for ja_JP, not the code "ja".
            deviceInfo.setLanguage(locale.getDisplayLanguage());
            return deviceInfo;
        }

        /**
         * 通信事業者名を取得します
         *
         * @param context Context
         * @return 通信事業者名
         */
        public static String getCarrierName(Context context) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The name comes from the current network registration, so it can be empty when no
            // network is registered.
            return manager.getNetworkOperatorName();
        }

        /**
         * アプリ情報を取得します
         *
         * @param context Context
         * @return アプリ情報
         */
        public static AppInfo getAppInfo(Context context) {
            AppInfo app = new AppInfo();
            app.setAppVersion(getAppVersion(context));
            app.setBundleId(context.getPackageName());
            return app;
        }

        /**
         * アプリのバージョン名を取得します
         *
         * @param context Context
         * @return バージョン名、取得できない場合は空文字
         */
        public static String getAppVersion(Context context) {
            String appVersion = "";
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
                // The version name reported by the package, or the empty string set above when the
                // lookup fails and the error is logged.
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logError(context, e.getMessage());
            }
            return appVersion;
        }

        /**
         * 画面の向きを取得します
         *
         * @param context Context
         * @return 横向きならHORIZONTAL、それ以外はVERTICAL
         */
        public static ScreenOrientation getScreenOrientation(Context context) {
            Configuration config = context.getResources().getConfiguration();
            ScreenOrientation orientation;
            // Only ORIENTATION_LANDSCAPE maps to HORIZONTAL; portrait, undefined and any other
            // value all give VERTICAL.
            switch (config.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = ScreenOrientation.HORIZONTAL;
                    break;
                default:
                    orientation = ScreenOrientation.VERTICAL;
                    break;
            }
            return orientation;
        }
    }

    /**
     * Display関係の処理を扱うクラスです
     */
    public static class DisplayUtil {

        /**
         * pxに変換します
         *
         * @param context コンテキスト
         * @param dp      dp
         * @return px
         */
        public static int dpToPx(Context context, float dp) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The cast truncates toward zero instead of rounding, e.g. 1.5 dp at density 1.5 gives
            // 2.25 and returns 2.
            float pixel = (dp * displayMetrics.density);
            return (int) pixel;
        }

        /**
         * dpに変換します
         *
         * @param context コンテキスト
         * @param px      px
         * @return dp
         */
        public static int pxToDp(Context context, float px) {
            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // Truncated like dpToPx, e.g. 3 px at density 2.0 gives 1.5 and returns 1.
            float dp = px / (displayMetrics.density);
            return (int) dp;
        }

        /**
         * スクリーンサイズ（幅）をdpで取得します
         *
         * @param context Context
         * @return スクリーンサイズ（幅）
         */
        public static int getScreenWidthDp(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int widthPx = dm.widthPixels;
            float density = dm.density;
            // Width in pixels divided by density, truncated, e.g. 1080 px at density 2.625 gives
            // 411.43 and returns 411.
            return (int) (widthPx / density);
        }
    }

    /**
     * ネットワーク系の処理を扱うクラスです
     */
    public static class NetworkUtil {

        /**
         * ネットワーク接続のタイプを取得します.
         *
         * @param context Context
         * @return NetworkType#getId
         */
        public static int getNetworkType(Context context) {
            // UNKNOWN stays the result when Wi-Fi is not active and the radio type matches none of
            // the cases below.
            int networkType = NetworkType.UNKNOWN.getId();

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // Wi-Fi is checked only against the active network. In every other case, including no
            // active network or an active non-cellular network, the answer comes from the cellular
            // radio type.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = NetworkType.WIFI.getId();

            } else {
                TelephonyManager mTelephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Each listed radio type returns its generation at once. Types not listed here,
                // such as NETWORK_TYPE_GSM or newer ones, fall to the default branch.
                switch (mTelephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return NetworkType.TWO_G.getId();

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NetworkType.THREE_G.getId();

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkType.FOUR_G.getId();

                    // Unknown and unlisted types leave the loop with networkType still UNKNOWN.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        break;
                }
            }

            return networkType;
        }

        /**
         * ネットワークに接続しているか.
         *
         * @param context Context
         * @return true: 接続している, false: 接続してない
         */
        public static boolean isNetworkConnected(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no default network, which counts as not connected.
            boolean isNetworkConnected = cm.getActiveNetworkInfo() != null
                    && cm.getActiveNetworkInfo().isConnected();

            // A missing connection is logged with the unable_connection message before false is
            // returned.
            if (!isNetworkConnected) {
                int str_id = context.getResources().
                        getIdentifier("unable_connection", "string", context.getPackageName());
                LogUtil.logError(context, str_id);
            }

            return isNetworkConnected;
        }
    }

    /**
     * View IDの生成を扱うクラスです
     */
    public static class DeviceInfoHelper {
        /**
         * Viewに使う固有のidを作る
         * API17以上ではViewクラスを使って作成
         *
         * @return viewId
         */
        public static int generateViewId() {
            int result;
            // From API 17 on, the platform generator is used and the local counter below is not
            // touched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Viewクラスのメソッドで固有ID作成
                result = View.generateViewId();
            } else {
                // Androidバージョン17未満では独自にユニークID作成
                do {
                    // Compare-and-set loop: read the counter, compute the next value, and retry if
                    // another thread changed it in between. The value read is the id returned.
                    result = viewIdCounter.get();
                    int newValue = result + 1;
                    // Ids stay in 1..0x00FFFFFF; e.g. when the counter holds 0x00FFFFFF, that
                    // value is returned and 1 is stored for the next call.
                    if (newValue > 0x00FFFFFF) newValue = 1;
                    if (viewIdCounter.compareAndSet(result, newValue))
                        break;
                } while (true);
            }
            return result;
        }

        /**
         * Shared by all threads and starts at 1, so the first id handed out below API 17 is 1.
         */
        private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    }

    /**
     * 計算系の処理を扱うクラスです
     */
    public static class MathUtil {
        /**
         * 2つの値を加算します
         *
         * @param augend 加算される値
         * @param addend 加算する値
         * @return 演算結果
         */
        public static double add(double augend, double addend) {
            // BigDecimal.valueOf goes through Double.toString, so the sum works on the short
            // decimal forms, e.g. 0.1 + 0.2 returns 0.3 rather than 0.30000000000000004.
            BigDecimal bAugend = BigDecimal.valueOf(augend);
            BigDecimal bAddend = BigDecimal.valueOf(addend);
            BigDecimal bresult = bAugend.add(bAddend);
            return bresult.doubleValue();
        }

        /**
         * 第1引数から第2引数を減算します
         *
         * @param minuend    減算される値
         * @param subtrahend 減算する値
         * @return 演算結果
         */
        public static double subtract(double minuend, double subtrahend) {
            // Same decimal conversion as add, so 0.3 - 0.1 yields 0.2 exactly.
            BigDecimal bMinuend = BigDecimal.valueOf(minuend);
            BigDecimal bSubtrahend = BigDecimal.valueOf(subtrahend);
            BigDecimal bresult = bMinuend.subtract(bSubtrahend);
            return bresult.doubleValue();
        }

        /**
         * 第1引数を第2引数で除算します（小数点以下4桁で四捨五入）
         * 除数が0のときは0を返します
         *
         * @param dividend 除算される値
         * @param divisor  除数
         * @return 演算結果
         */
        public static double divide(double dividend, double divisor) {
            double result;// 演算結果
            // A zero divisor, including -0.0, returns 0 instead of throwing ArithmeticException.
            if (divisor == 0) {
                result = 0;
            } else {
                BigDecimal bDividend = BigDecimal.valueOf(dividend);
                BigDecimal bDivisor = BigDecimal.valueOf(divisor);
                // The quotient is rounded half up to 4 decimal places, e.g. 2 / 3 gives 0.6667 and
                // 1 / 8 gives 0.1250, which returns 0.125.
                BigDecimal bResult = bDividend.divide(bDivisor, 4,
                        BigDecimal.ROUND_HALF_UP);
                result = bResult.doubleValue();
            }
            return result;
        }
    }
}
