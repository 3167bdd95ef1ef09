/*
 * Wraps an AMap location client so that a subclass gets one result for each start(). start()
 * creates the client if it does not exist yet and begins continuous updates. The listener stops
 * the client on the first non-null callback. It stores a successful fix, saves it as JSON under
 * "locationInfo" through PreferenceUtil when caching is enabled, and then calls onLocationSuccess;
 * otherwise it calls onLocationError with a message. getLocation reads the stored fix, and destroy
 * releases the client.
 */
package location2;

import android.app.Activity;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;

import location.LocationHelper;
import location.PreferenceUtil;

/**
 * 定位服务封装类 - 收到第一次回调后即停止定位
 */
public abstract class LocationProvider {
    private final static String TAG = "b";
    private AMapLocationClient locationClient = null;
    private AMapLocationListener listener;
    /**
     * Holds the last successful fix; a failed attempt leaves the earlier value in place, and it
     * stays null until the first success.
     */
    private AMapLocation location;
    private boolean cacheEnabled;
    private Activity activity;

    /**
     * 构造器
     *
     * @param cacheEnabled 是否启用位置信息的缓存
     */
    public LocationProvider(Activity activity, boolean cacheEnabled) {
        this.activity = activity;
        this.cacheEnabled = cacheEnabled;
        // The listener must exist first, because ensureClient hands the listener field to the new
        // client and would register null otherwise.
        createListener();
        ensureClient();
    }

    /**
     * Continuous mode (once off, 2000 ms interval) combines with the stop() call in the listener
     * to give a single result; 30000 ms bounds the network request.
     */
    private AMapLocationClientOption createOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否优先返回GPS定位结果
        option.setGpsFirst(false);
        // 设置请求超时时间
        option.setHttpTimeOut(30000);
        // 设置定位间隔（毫秒）
        option.setInterval(2000);
        // 设置是否返回地址信息
        option.setNeedAddress(true);
        // 设置是否只定位一次
        option.setOnceLocation(false);
        // 设置是否优先返回最新Wifi位置
        option.setOnceLocationLatest(false);
        // 设置定位协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        // 设置是否使用传感器
        option.setSensorEnable(false);
        // 设置是否开启 WiFi 扫描
        option.setWifiScan(true);
        // 设置是否允许模拟位置
        option.setMockEnable(true);
        return option;
    }

    private void createListener() {
        listener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
                try {
                    if (loc != null) {
                        // Stopping before the result is handled limits each start() to one
                        // delivered callback, even though the option asks for repeated updates.
                        stop();
                        // Error code 0 is the only success case; any other code is turned into a
                        // message by LocationHelper.
                        if (loc.getErrorCode() == 0) {
                            // 解析定位结果
                            location = loc;
                            if (cacheEnabled) {
                                PreferenceUtil.save(activity,
                                        "locationInfo",
                                        new Gson().toJson(location));
                            }
                            onLocationSuccess();
                        } else {
                            Log.e(TAG, "【位置消息】location Error, ErrCode:" +
                                    loc.getErrorCode() + ", errInfo:" +
                                    loc.getErrorInfo());
                            onLocationError(LocationHelper.getLocationErrorMessage(loc.getErrorCode()));
                        }
                    } else {
                        onLocationError("获取位置的过程发生了错误，请稍后再试(loc==null)。");
                    }
                } catch (Exception ex) {
                    // Any exception lands here, including one thrown by onLocationSuccess, so a
                    // subclass can see a success call followed by an error call for the same fix.
                    Log.w(TAG, ex);
                    onLocationError("获取位置的过程发生了错误，请稍后再试。");
                }
            }
        };
    }

    protected abstract void onLocationSuccess();

    protected abstract void onLocationError(String err);

    private void ensureClient() {
        // Creates and configures the client only once; later calls keep the existing client and
        // its listener.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(activity.getApplicationContext());
            AMapLocationClientOption option = createOption();
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(listener);
        }
    }

    /**
     * 返回定位结果，如果没有定位结果则返回 null。
     */
    public AMapLocation getLocation() {
        return location;
    }

    public void destroy() {
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    public void start() {
        ensureClient();
        locationClient.startLocation();
    }

    public void stop() {
        // Does nothing while no client exists.
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }
}
