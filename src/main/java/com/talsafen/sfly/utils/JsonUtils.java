/*
 * Static wrappers over FastJson's JSON class that parse strings into objects or lists and
 * serialize objects; parse and parseObject behave identically.
 */
package com.talsafen.sfly.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * FastJson Adaptor
 *
 */
public class JsonUtils {

    @Deprecated
    public static <T> T parse(String input, Class<T> clazz) {
        return JSON.parseObject(input, clazz);
    }

    public static <T> T parseObject(String input, Class<T> clazz) {
        return JSON.parseObject(input, clazz);
    }

    public static <T> List<T> parseArray(String input, Class<T> clazz) {
        return JSON.parseArray(input, clazz);
    }

    public static String  toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
