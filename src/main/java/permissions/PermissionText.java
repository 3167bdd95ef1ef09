/*
 * Turns a list of Android permission strings into localized display text. toPermissionLabels maps
 * each recognized permission to a string resource and adds each label only once, in first-seen
 * order. joinPermissionNames joins the labels with "、" and falls back to a generic
 * unknown-permission string when the list is empty. getPermissionMessage chains the two. Several
 * permissions share one label, such as all the phone permissions, or the three Bluetooth
 * permissions together with nearby Wi-Fi. Some permissions are skipped below a minimum SDK level.
 * The location and body-sensor labels depend on which other permissions are in the list.
 * Unrecognized permissions produce no label.
 */
package permissions;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 将权限名称的 List 转为界面展示用的说明文字
 */
public abstract class PermissionText {
    /**
     * Example: [CAMERA, RECORD_AUDIO, CAMERA] gives the camera and microphone labels once each,
     * joined as "camera、microphone"; a list holding only unrecognized permissions gives the
     * unknown-permission string.
     */
    public static String getPermissionMessage(Context context, List permissinoList) {
        List<String> permissionTitle = toPermissionLabels(context, permissinoList);
        return joinPermissionNames(context, permissionTitle);
    }

    public static String joinPermissionNames(Context context, List<String> permissionTitle) {
        // An empty list covers an empty input, unrecognized input, and permissions that were all
        // filtered out by SDK level.
        if (permissionTitle == null || permissionTitle.isEmpty()) {
            return context.getString(R.string.common_permission_unknown);
        }

        StringBuilder b = new StringBuilder();
        for (String s : permissionTitle) {
            // The separator goes before every label except the first, so ["A","B","C"] becomes
            // "A、B、C" with no trailing mark.
            if (b.length() != 0) b.append("、");
            b.append(s);
        }
        return b.toString();
    }

    /**
     * 将权限名称的 List 转为界面展示用的说明文字，相同的说明只出现一次
     */
    public static List<String> toPermissionLabels(Context context, List permissions) {
        List<String> txt = new ArrayList<>();
        // A null context or a null list returns an empty list rather than null.
        if (context == null) return txt;
        if (permissions == null) return txt;

        for (Object obj : permissions) {
            // Elements of the raw list are cast to String, so a non-String element throws
            // ClassCastException; a null element matches no branch and adds nothing.
            String permission = (String) obj;

            // 麦克风权限
            if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                String s = context.getString(R.string.common_permission_microphone);
                // Each branch repeats this contains check, which keeps labels unique while
                // preserving the order in which they first appear.
                if (!txt.contains(s)) txt.add(s);
            }
            // 读取媒体文件中的位置信息
            else if (Manifest.permission.ACCESS_MEDIA_LOCATION.equals(permission)) {
                // Below API 29 this permission adds no label at all, so it contributes nothing to
                // the joined text.
                if (Build.VERSION.SDK_INT >= 29) {
                    String s = context.getString(R.string.common_permission_access_media_location);
                    if (!txt.contains(s)) {
                        txt.add(s);
                    }
                }
            }
            // 所有文件的管理权限
            else if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                // Only from API 30 does the all-files-access permission produce a label.
                if (Build.VERSION.SDK_INT >= 30) {
                    String s = context.getString(R.string.common_permission_all_file_access);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 免打扰权限
            else if (Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(permission)) {
                String s = context.getString(R.string.common_permission_do_not_disturb_access);
                if (!txt.contains(s)) txt.add(s);
            }
            // 修改系统设置
            else if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                String s = context.getString(R.string.common_permission_modify_system_settings);
                if (!txt.contains(s)) txt.add(s);
            }
            // 允许应用获取附近的 Wi-Fi 设备
            else if (Manifest.permission.NEARBY_WIFI_DEVICES.equals(permission)) {
                // From API 33 this shares the nearby-devices label with the three Bluetooth
                // permissions below, so requesting all four shows that label once.
                if (Build.VERSION.SDK_INT >= 33) {
                    String s = context.getString(R.string.common_permission_nearby_devices);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 允许程序连接配对过的蓝牙设备
            else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                // Each Bluetooth permission needs API 31 and yields the same nearby-devices label
                // as NEARBY_WIFI_DEVICES.
                if (Build.VERSION.SDK_INT >= 31) {
                    String s = context.getString(R.string.common_permission_nearby_devices);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 允许程序广播蓝牙信号，让附近的蓝牙设备可以发现该手机
            else if (Manifest.permission.BLUETOOTH_ADVERTISE.equals(permission)) {
                if (Build.VERSION.SDK_INT >= 31) {
                    String s = context.getString(R.string.common_permission_nearby_devices);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 允许程序扫描附近的蓝牙设备
            else if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
                if (Build.VERSION.SDK_INT >= 31) {
                    String s = context.getString(R.string.common_permission_nearby_devices);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 允许程序进行语音电话的接听
            else if (Manifest.permission.ANSWER_PHONE_CALLS.equals(permission)) {
                // Six separate branches from here on all resolve to the phone label, so any
                // combination of them collapses into one entry.
                String s = context.getString(R.string.common_permission_phone);
                if (!txt.contains(s)) txt.add(s);
            }
            // 允许程序读取电话号码
            else if (Manifest.permission.READ_PHONE_NUMBERS.equals(permission)) {
                String s = context.getString(R.string.common_permission_phone);
                if (!txt.contains(s)) txt.add(s);
            }
            // 允许只读访问电话状态
            else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                String s = context.getString(R.string.common_permission_phone);
                if (!txt.contains(s)) txt.add(s);
            }
            // 允许应用程序发起电话拨号
            else if (Manifest.permission.CALL_PHONE.equals(permission)) {
                String s = context.getString(R.string.common_permission_phone);
                if (!txt.contains(s)) txt.add(s);
            }
            // 允许使用 SIP 服务
            else if (Manifest.permission.USE_SIP.equals(permission)) {
                String s = context.getString(R.string.common_permission_phone);
                if (!txt.contains(s)) txt.add(s);
            }
            // 允许应用程序添加语音邮件
            else if (Manifest.permission.ADD_VOICEMAIL.equals(permission)) {
                String s = context.getString(R.string.common_permission_phone);
                if (!txt.contains(s)) txt.add(s);
            }
            // 通话记录（Android 10 以下归入电话权限）
            else if (Manifest.permission.READ_CALL_LOG.equals(permission) ||
                    Manifest.permission.WRITE_CALL_LOG.equals(permission) ||
                    Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission)) {
                // On API 28 or lower the call-log permissions share the phone label, so
                // READ_CALL_LOG plus CALL_PHONE shows one entry; from API 29 they get their own
                // call-log label.
                int id = R.string.common_permission_phone;
                if (Build.VERSION.SDK_INT >= 29) {
                    id = R.string.common_permission_call_logs;
                }
                String s = context.getString(id);
                if (!txt.contains(s)) txt.add(s);
            }
            // 访问日历
            else if (Manifest.permission.READ_CALENDAR.equals(permission) ||
                    Manifest.permission.WRITE_CALENDAR.equals(permission)) {
                String s = context.getString(R.string.common_permission_calendar);
                if (!txt.contains(s)) txt.add(s);
            }
            // 拍照和录像
            else if (Manifest.permission.CAMERA.equals(permission)) {
                String s = context.getString(R.string.common_permission_camera);
                if (!txt.contains(s)) txt.add(s);
            }
            // 读取联系人信息
            else if (Manifest.permission.READ_CONTACTS.equals(permission) ||
                    Manifest.permission.WRITE_CONTACTS.equals(permission) ||
                    Manifest.permission.GET_ACCOUNTS.equals(permission)) {
                String s = context.getString(R.string.common_permission_contacts);
                if (!txt.contains(s)) txt.add(s);
            }
            // 显示系统窗口
            else if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                String s = context.getString(R.string.common_permission_display_over_other_apps);
                if (!txt.contains(s)) txt.add(s);
            }
            // 通知权限
            else if ("android.permission.NOTIFICATION_SERVICE".equals(permission)) {
                // The match is a literal permission string rather than a Manifest constant, so
                // only exactly this text is recognized.
                String s = context.getString(R.string.common_permission_allow_notifications);
                if (!txt.contains(s)) txt.add(s);
            }
            // 读取外部存储器
            else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) ||
                    Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                String s = context.getString(R.string.common_permission_storage);
                if (!txt.contains(s)) txt.add(s);
            }
            // 短信和彩信
            else if (Manifest.permission.READ_SMS.equals(permission) ||
                    Manifest.permission.RECEIVE_WAP_PUSH.equals(permission) ||
                    Manifest.permission.RECEIVE_MMS.equals(permission) ||
                    Manifest.permission.RECEIVE_SMS.equals(permission) ||
                    Manifest.permission.SEND_SMS.equals(permission)) {
                // Five SMS and MMS permissions share one label.
                String s = context.getString(R.string.common_permission_sms);
                if (!txt.contains(s)) txt.add(s);
            }
            // 读取音频（Android 13 分区存储权限）
            else if (Manifest.permission.READ_MEDIA_AUDIO.equals(permission)) {
                if (Build.VERSION.SDK_INT >= 33) {
                    String s = context.getString(R.string.common_permission_music_and_audio);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 读取图片和视频（Android 13 分区存储权限）
            else if (Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED.equals(permission) ||
                    Manifest.permission.READ_MEDIA_IMAGES.equals(permission) ||
                    Manifest.permission.READ_MEDIA_VIDEO.equals(permission)) {
                // All three media permissions need API 33 and share the image-and-video label.
                if (Build.VERSION.SDK_INT >= 33) {
                    String s = context.getString(R.string.common_permission_image_and_video);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 发送通知（Android 13）
            else if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                if (Build.VERSION.SDK_INT >= 33) {
                    String s = context.getString(R.string.common_permission_post_notifications);
                    if (!txt.contains(s)) txt.add(s);
                }
            }
            // 获取用户的身体传感器信息，如心率
            else if (Manifest.permission.BODY_SENSORS.equals(permission) ||
                    Manifest.permission.BODY_SENSORS_BACKGROUND.equals(permission)) {
                // On API 33+ the background label is used only when the list lacks BODY_SENSORS:
                // [BODY_SENSORS_BACKGROUND] gives the background label, while [BODY_SENSORS,
                // BODY_SENSORS_BACKGROUND] gives the general label once; below API 33 the general
                // label is always used.
                String s;
                // 列表中没有前台权限时显示后台权限的说明
                if (Build.VERSION.SDK_INT >= 33 &&
                        !permissions.contains(Manifest.permission.BODY_SENSORS)) {
                    s = context.getString(R.string.common_permission_body_sensors_background);
                } else {
                    s = context.getString(R.string.common_permission_body_sensors);
                }
                if (!txt.contains(s)) txt.add(s);
            }
            // 允许程序使用精确定位
            else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ||
                    // 允许程序使用粗略定位
                    Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission) ||
                    // 后台定位权限
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                // The check looks at the whole input list, not at the current element. On API 29+,
                // [ACCESS_BACKGROUND_LOCATION] alone gives the background label. If FINE or COARSE
                // is also present, every location entry gives the general label, which is added
                // once.
                String s;
                // 列表中没有前台定位权限时显示后台定位的说明
                if (Build.VERSION.SDK_INT >= 29 &&
                        !permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    s = context.getString(R.string.common_permission_location_background);
                } else {
                    s = context.getString(R.string.common_permission_location);
                }
                if (!txt.contains(s)) txt.add(s);
            }
            // VPN 服务权限
            else if (Manifest.permission.BIND_VPN_SERVICE.equals(permission)) {
                String s = context.getString(R.string.common_permission_vpn);
                if (!txt.contains(s)) txt.add(s);
            }
            // 访问安装到手机上APP列表权限
            else if ("com.android.permission.GET_INSTALLED_APPS".equals(permission)) {
                // Another literal permission string, matched by exact text only.
                String s = context.getString(R.string.common_permission_get_installed_apps);
                if (!txt.contains(s)) txt.add(s);
            }
            // 系统闹钟提醒
            else if (Manifest.permission.SCHEDULE_EXACT_ALARM.equals(permission)) {
                String s = context.getString(R.string.common_permission_alarms_reminders);
                if (!txt.contains(s)) txt.add(s);
            }
            // 请求安装 APK 应用权限
            else if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
                String s = context.getString(R.string.common_permission_install_unknown_apps);
                if (!txt.contains(s)) txt.add(s);
            }
            // 电池优化白名单权限
            else if (Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(permission)) {
                String s = context.getString(R.string.common_permission_ignore_battery_optimize);
                if (!txt.contains(s)) txt.add(s);
            }
            // 活动识别权限
            else if (Manifest.permission.ACTIVITY_RECOGNITION.equals(permission)) {
                String s;
                // This branch has no SDK filter: API 30 and above use the api30 text, and every
                // lower level uses the api29 text.
                if (Build.VERSION.SDK_INT >= 30) {
                    s = context.getString(R.string.common_permission_activity_recognition_api30);
                } else {
                    s = context.getString(R.string.common_permission_activity_recognition_api29);
                }
                if (!txt.contains(s)) txt.add(s);
            }
            // 读取使用情况权限
            else if (Manifest.permission.PACKAGE_USAGE_STATS.equals(permission)) {
                String s = context.getString(R.string.common_permission_apps_with_usage_access);
                if (!txt.contains(s)) txt.add(s);
            }
            // 通知使用权限
            else if (Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE.equals(permission)) {
                String s = context.getString(R.string.common_permission_allow_notifications_access);
                if (!txt.contains(s)) txt.add(s);
            }
            // 画中画权限
            else if ("android.permission.PICTURE_IN_PICTURE".equals(permission)) {
                String s = context.getString(R.string.common_permission_picture_in_picture);
                if (!txt.contains(s)) txt.add(s);
            }
        }
        // The labels follow the order in which each label first appeared in the input; the list is
        // empty when nothing matched.
        return txt;
    }
}
