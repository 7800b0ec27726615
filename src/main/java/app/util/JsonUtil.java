package app.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * JSON 工具类，统一复用 Gson 实例
 */
public class JsonUtil {
    
    /**
     * Gson instances can be shared across threads, so one is reused rather than built per call.
     */
    public static final Gson gson = new Gson();
    public static final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * 将 JSON 字符串转换为对象
     * @param json JSON 字符串
     * @param clazz 目标类型
     * @param <T> 泛型
     * @return 转换后的对象，失败返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Null or empty input gives null without parsing. Malformed JSON is logged and yields
        // null. Only JsonSyntaxException is caught, so other parse failures propagate.
        if (json == null || json.isEmpty() || clazz == null) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            AppLog.logError("JsonUtil", "fromJson 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将 JSON 字符串转换为对象（支持 Type 类型）
     * @param json JSON 字符串
     * @param type Type 类型
     * @param <T> 泛型
     * @return 转换后的对象，失败返回 null
     */
    public static <T> T fromJsonType(String json, Type type) {
        if (json == null || json.isEmpty() || type == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            AppLog.logError("JsonUtil", "fromJson 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将对象转换为 JSON 字符串
     * @param object 要转换的对象
     * @return JSON 字符串，失败返回 null
     */
    public static String toJson(Object object) {
        // Null input returns null rather than the string "null". Any serialisation exception also
        // yields null after logging.
        if (object == null) {
            return null;
        }
        try {
            return gson.toJson(object);
        } catch (Exception e) {
            AppLog.logError("JsonUtil", "toJson 失败: " + e.getMessage());
            return null;
        }
    }

}
