/*
 * Converts a JSON string into an instance of the given class with a fresh Gson. It returns null
 * instead of throwing when input is missing or parsing fails, so callers must check the result.
 */
package com.ralderia.misc;

import android.util.Log;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

/**
 * 使用gson对象把json字符串转换为对象
 *
 */
public class JsonUtils {
    private static String tag = "GsonUtils";

    /**
     * 把json字符串转换为tClass类型的对象，参数为空或转换失败时返回null。
     */
    public static <T> T fromJson(String jsonString, Class<T> tClass) {
        T c = null;
        // Treats null, empty and whitespace-only strings the same way. For example, "  " trims to
        // "" and returns null with a warning. A null class also returns null.
        if (StringUtils.isEmpty(jsonString) || StringUtils.equals(StringUtils.trim(jsonString), "") || tClass==null) {
            Log.w(tag + "(getObject)", "请检查传入参数是否为NULL或者空。");
        } else {
            try {
                c = new Gson().fromJson(jsonString, tClass);
                Log.d(tag + "(getObject)", "Json字符串转换为" + tClass.getSimpleName() + "对象成功。");
            } catch (Exception e) {
                Log.e(tag + "(getObject)", e.getMessage());
                e.printStackTrace();
            }

        }
        return c;
    }
}
