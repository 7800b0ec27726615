/*
 * Turns a list of Android permission name strings into a list of localized, user-facing group
 * labels, and joins such labels into one display string. getPermissionLabels walks the input in
 * order and maps each known permission to a string resource. It adds that label only if it is not
 * already present, so several permissions of one group yield a single entry. Some mappings depend
 * on the running SDK level, and a few look at the whole input list to choose between a foreground
 * and a background label. joinNames can take that output and concatenate it with the separator
 * named in its Javadoc.
 */
package app.permission2;

import android.content.Context;
import android.os.Build;

import com.mojoxing.light.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限标签映射工具类
 * 将系统权限名称转换为用户友好的权限标签
 */
public final class PermissionLabels {

   /**
    * 获取权限对应的友好名称列表
    *
    * @param context         上下文
    * @param allPermissions  所有权限列表
    * @return 友好名称列表
    */
   public static List<String> getPermissionLabels(
         final Context context,
         final List<String> allPermissions
   ) {
      // A fresh mutable list is built on each call, and labels appear in the order their first
      // matching permission occurs in the input.
      List<String> labels = new ArrayList<>();

      // A null context or a null permission list gives an empty list rather than an exception, and
      // an empty permission list also yields an empty list.
      if (context == null) return labels;
      if (allPermissions == null) return labels;

      // Entries must be non-null, since switching on a null String throws NullPointerException.
      // Strings that match no case are skipped silently because the switch has no default.
      for (String permission : allPermissions) {
         String label;
         // Every branch follows the same pattern: resolve a label, then add it only if labels
         // lacks it. The contains check is a linear scan over the small, fixed set of labels this
         // method can produce.
         switch (permission) {
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
               label = context.getString(R.string.common_permission_storage);
               // Example: [READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE] resolves the storage
               // label twice, but on the second pass it is already present, so the result has one
               // entry.
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.READ_MEDIA_IMAGES":
            case "android.permission.READ_MEDIA_VIDEO":
               // Below TIRAMISU these media permissions produce no label at all, so on older
               // devices they vanish from the output instead of showing under a fallback name. The
               // same holds for READ_MEDIA_AUDIO and POST_NOTIFICATIONS below.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  label = context.getString(R.string.common_permission_image_and_video);
                  if (!labels.contains(label)) {
                     labels.add(label);
                  }
               }
               break;

            case "android.permission.READ_MEDIA_AUDIO":
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  label = context.getString(R.string.common_permission_audio);
                  if (!labels.contains(label)) {
                     labels.add(label);
                  }
               }
               break;

            case "android.permission.ACCESS_MEDIA_LOCATION":
               // ACCESS_MEDIA_LOCATION gets a label only from Q upward, and on earlier SDKs
               // nothing is added for it.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  label = context.getString(R.string.common_permission_media_location);
                  if (!labels.contains(label)) {
                     labels.add(label);
                  }
               }
               break;

            case "android.permission.CAMERA":
               label = context.getString(R.string.common_permission_camera);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.RECORD_AUDIO":
               label = context.getString(R.string.common_permission_microphone);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // 通讯录权限组
            case "android.permission.READ_CONTACTS":
            case "android.permission.WRITE_CONTACTS":
            case "android.permission.GET_ACCOUNTS":
               label = context.getString(R.string.common_permission_contacts);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // 通话记录权限组（API 29 以下归为电话权限）
            case "android.permission.READ_CALL_LOG":
            case "android.permission.WRITE_CALL_LOG":
            case "android.permission.PROCESS_OUTGOING_CALLS":
               // Before Q the call log permissions resolve to the phone label. On such a device,
               // READ_CALL_LOG together with CALL_PHONE leaves just one phone entry after the
               // dedup check. From Q upward they get their own call log label.
               label = context.getString(
                     Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                           ? R.string.common_permission_call_log
                           : R.string.common_permission_phone
               );
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // NOTIFICATION_SERVICE is labeled on every SDK level, unlike POST_NOTIFICATIONS below,
            // which is labeled only from TIRAMISU and uses a different resource.
            case "android.permission.NOTIFICATION_SERVICE":
               label = context.getString(R.string.common_permission_notification);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.POST_NOTIFICATIONS":
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  label = context.getString(R.string.common_permission_post_notifications);
                  if (!labels.contains(label)) {
                     labels.add(label);
                  }
               }
               break;

            case "android.permission.REQUEST_INSTALL_PACKAGES":
               label = context.getString(R.string.common_permission_install);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // 电话权限组（除通话记录外的电话权限）
            case "android.permission.READ_PHONE_STATE":
            case "android.permission.CALL_PHONE":
            case "android.permission.ANSWER_PHONE_CALLS":
            case "android.permission.READ_PHONE_NUMBERS":
            case "android.permission.USE_SIP":
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
               label = context.getString(R.string.common_permission_phone);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // 日历权限组
            case "android.permission.READ_CALENDAR":
            case "android.permission.WRITE_CALENDAR":
               label = context.getString(R.string.common_permission_calendar);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // 活动识别权限
            case "android.permission.ACTIVITY_RECOGNITION":
               // The resource is chosen by SDK level: R and above use the _30 variant and lower
               // levels the _29 variant, and either way one entry results.
               label = context.getString(
                     Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                           ? R.string.common_permission_activity_recognition_30
                           : R.string.common_permission_activity_recognition_29
               );
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.BODY_SENSORS":
            case "android.permission.BODY_SENSORS_BACKGROUND":
               // The test looks at the whole input list, not at the current entry. On TIRAMISU or
               // later, [BODY_SENSORS_BACKGROUND] alone gives the background label. [BODY_SENSORS,
               // BODY_SENSORS_BACKGROUND] gives the plain sensors label on both iterations,
               // leaving one entry. Below TIRAMISU the plain label is always used.
               label = context.getString(
                     Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !allPermissions.contains("android.permission.BODY_SENSORS")
                           ? R.string.common_permission_sensors_background
                           : R.string.common_permission_sensors
               );
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
               // This is the same whole-list test as for sensors. From Q, the background label is
               // used only when neither fine nor coarse location is in the input, e.g.
               // [ACCESS_BACKGROUND_LOCATION]. [ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION]
               // yields a single plain location label. Below Q the plain label is always used.
               label = context.getString(
                     Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                     && !allPermissions.contains("android.permission.ACCESS_FINE_LOCATION")
                     && !allPermissions.contains("android.permission.ACCESS_COARSE_LOCATION")
                           ? R.string.common_permission_location_background
                           : R.string.common_permission_location
               );
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // All five SMS and MMS permissions collapse into one sms label regardless of SDK
            // level.
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_SMS":
            case "android.permission.RECEIVE_WAP_PUSH":
            case "android.permission.RECEIVE_MMS":
            case "android.permission.SEND_SMS":
               label = context.getString(R.string.common_permission_sms);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            // 特殊权限
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
               // MANAGE_EXTERNAL_STORAGE is labeled only from R, with a resource separate from the
               // ordinary storage label. A list holding both storage kinds can therefore produce
               // two entries.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  label = context.getString(R.string.common_permission_manage_storage);
                  if (!labels.contains(label)) {
                     labels.add(label);
                  }
               }
               break;

            // The special-access permissions from here on are labeled on every SDK level, each
            // with its own resource.
            case "android.permission.PACKAGE_USAGE_STATS":
               label = context.getString(R.string.common_permission_task);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.SYSTEM_ALERT_WINDOW":
               label = context.getString(R.string.common_permission_window);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.WRITE_SETTINGS":
               label = context.getString(R.string.common_permission_setting);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS":
               label = context.getString(R.string.common_permission_ignore_battery);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.ACCESS_NOTIFICATION_POLICY":
               label = context.getString(R.string.common_permission_not_disturb);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.SCHEDULE_EXACT_ALARM":
               label = context.getString(R.string.common_permission_alarm);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.BIND_VPN_SERVICE":
               label = context.getString(R.string.common_permission_vpn);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.PICTURE_IN_PICTURE":
               label = context.getString(R.string.common_permission_picture_in_picture);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;

            case "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE":
               label = context.getString(R.string.common_permission_notification_listener);
               if (!labels.contains(label)) {
                  labels.add(label);
               }
               break;
            // 蓝牙权限，仅在 API 31 及以上显示
            case "android.permission.BLUETOOTH_CONNECT":
            case "android.permission.BLUETOOTH_ADVERTISE":
            case "android.permission.BLUETOOTH_SCAN":
               // Bluetooth permissions are labeled only from S, and they share the wireless
               // devices resource with NEARBY_WIFI_DEVICES below.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  label = context.getString(R.string.common_permission_wireless_devices);
                  if (!labels.contains(label)) {
                     labels.add(label);
                  }
               }
               break;
            // NEARBY_WIFI_DEVICES 权限，仅在 API 33 及以上显示
            case "android.permission.NEARBY_WIFI_DEVICES":
               // This case uses the same resource as the Bluetooth case. On TIRAMISU or later, a
               // list with BLUETOOTH_SCAN and NEARBY_WIFI_DEVICES therefore shows one wireless
               // devices label.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  label = context.getString(R.string.common_permission_wireless_devices);
                  if (!labels.contains(label)) {
                     labels.add(label);
                  }
               }
               break;
         }
      }
      // The returned list holds only labels and keeps no record of which permissions produced each
      // one.
      return labels;
   }

   /**
    * 将权限标签列表拼接为字符串
    *
    * @param labels 权限标签列表
    * @return 拼接后的字符串，用"、"分隔
    */
   public static String joinNames(List<String> labels) {
      // Null or empty input gives an empty string rather than an exception.
      if (labels == null || labels.isEmpty()) {
         return "";
      }
      StringBuilder builder = new StringBuilder();
      for (String label : labels) {
         // The separator goes before every label but the first, keyed on the builder being
         // non-empty. Example: ["Camera", "Microphone"] becomes Camera、Microphone. An empty first
         // label leaves the builder empty, so no separator precedes the next label.
         if (builder.length() != 0) {
            // This is the ideographic comma shown in the Javadoc.
            builder.append("\u3001");
         }
         // A null element is appended as the text "null" by StringBuilder.
         builder.append(label);
      }
      return builder.toString();
   }
}
