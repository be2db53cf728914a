/*
 * Maps JSONObjects onto the public fields of subclasses by reflection, and back. unMarshal walks
 * the JSON keys, looks up a public field of the same name and sends each value by kind: arrays to
 * assignArray, objects to assignObject, everything else to assign. Keys with no matching public
 * field are ignored. marshal walks the public fields the other way, recursing into nested beans
 * and turning Java arrays into JSONArray through BoxingArray. Nested bean types, as fields or
 * array elements, are created with newInstance, so they need an accessible no-argument constructor
 * or they stay unset.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Bean 模拟框架
 * <br/><br/><br/>
 * 用法：JSONBeanFrm <br/>
 * 首先创建一个继承自<strong>JSONBeanFrm</strong>的类，把该类中与<strong>JSON Key-Value</strong>对相对应的字段定义为public
 * 变量，并声明<strong>JSONBeanFrm</strong>为该类的超类展开代码即可
 * <br/><br/>
 * 展开 / 装填<br/>
 * <ul>
 *     <li><pre>
 *      XxxBean bean = new XxxBean();
 *      bean.unMarshal(JSONObject original);
 *     </pre></li>
 *     <li><pre>
 *     JSONObject newObj = bean.marshal();
 *     </pre></li>
 * </ul>
 * 属性操作
 * <ul>
 *     <li><i>setValue</i> 设置属性值</li>
 *     <li><i>getValue</i> 取出属性值</li>
 * </ul>
 */
public abstract class JSONBeanFrm implements Serializable {
    private static final long serialVersionUID = -2822531047250978416L;

    /**
     * 常规数据类型赋值操作
     * @param instance  反射类对象指针
     * @param field     成员变量指针
     * @param value     赋值数据值
     */
    private static void assign(JSONBeanFrm instance, Field field, Object value){
        try {
            // 如果为标准java型
            Class<?> fieldType = field.getType();
            // Primitive fields take their boxed type, and a JSON whole number (Integer or Long)
            // widens into a long or double field. Any other mismatch is dropped silently.
            if(!fieldType.isInstance(value)) {
                if (
                        (fieldType == boolean.class && value instanceof Boolean)
                                || (fieldType == int.class && value instanceof Integer)
                                || (fieldType == double.class && (value instanceof Double || value instanceof Integer || value instanceof Long))
                                || (fieldType == long.class && (value instanceof Long || value instanceof Integer))) {
                } else {
                    return;
                }
            }
            // Field.set unboxes and widens as it stores, so a JSON 5 (Integer) in a double field
            // becomes 5.0. A Long value in a boxed Long field passes directly, but an Integer
            // value in a boxed Long field fails isInstance, matches no primitive case and is
            // dropped.
            field.set(instance, value);
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Converts any Java array, primitive ones included since Array.get boxes each element, into a
     * JSONArray. Null elements are skipped, so {a, null, b} becomes [a, b] and later indices shift
     * down. Bean elements are marshalled recursively.
     */
    private static JSONArray BoxingArray(Object arr){
        int length = Array.getLength(arr);
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < length; i++){
            Object obj = Array.get(arr, i);
            if(obj == null){
                continue;
            }
            if(obj instanceof JSONBeanFrm){
                obj = ((JSONBeanFrm) obj).marshal();
            }
            jsonArray.put(obj);
        }
        return jsonArray;
    }

    /**
     * Field types that are neither a bean nor a Map leave the field unchanged. A failed
     * newInstance is caught and printed, and the field keeps its old value.
     */
    private static void assignObject(JSONBeanFrm instance, Field field, JSONObject jsonObject)  throws JSONException{
        try {
            if(JSONBeanFrm.class.isAssignableFrom(field.getType())) {
                Class<? extends JSONBeanFrm> subFrmClass = (Class<? extends JSONBeanFrm>) field.getType();
                JSONBeanFrm newObject = subFrmClass.newInstance();
                newObject.unMarshal(jsonObject);
                field.set(instance, newObject);
            }else if(Map.class.isAssignableFrom(field.getType())){
                Map<String, Object> map = new HashMap<>();
                Iterator<String> iterator = jsonObject.keys();
                while(iterator.hasNext()){
                    String   key   = iterator.next();
                    // JSON nulls come back as JSONObject.NULL rather than null, so they are kept
                    // in the map. Nested objects and arrays are stored as raw JSONObject and
                    // JSONArray values, not converted.
                    Object   value = jsonObject.get(key);
                    if(TextUtils.isEmpty(key) || value == null){
                        continue;
                    }
                    map.put(key, value);
                }
                // 仅当字段类型能接收HashMap时赋值
                if(field.getType().isInstance(map)){
                    field.set(instance, map);
                }
            }
        }catch (IllegalAccessException | InstantiationException e){
            e.printStackTrace();
        }

    }

    /**
     * 数组赋值操作
     * @param instance  反射类对象指针
     * @param field     成员变量指针
     * @param jsonArray 赋值数据值
     */
    private static void assignArray(JSONBeanFrm instance, Field field, JSONArray jsonArray)  throws JSONException{
        try {
            Class<?> cpType = field.getType().getComponentType();
            // A field that is not an array has no component type and is left untouched.
            if (cpType != null) {
                // The array takes the full JSON length. Skipped null items (JSONObject.NULL, as
                // get returns them) and items of another type leave the element type's default
                // at that index.
                Object array = Array.newInstance(cpType, jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object obItem = jsonArray.get(i);
                    if (JSONObject.NULL.equals(obItem)) {
                        continue;
                    }
                    // Only JSONObject items become beans. Nested JSONArray items stay raw, so an
                    // array of arrays fails at Array.set and leaves defaults.
                    if (obItem instanceof JSONObject &&
                            JSONBeanFrm.class.isAssignableFrom(cpType)) {
                        try {
                            // An IllegalAccessException from newInstance is not caught here. It
                            // reaches the outer catch, and the field is then not set for the whole
                            // array.
                            JSONBeanFrm subObj = (JSONBeanFrm) cpType.newInstance();
                            subObj.unMarshal((JSONObject) obItem);
                            obItem = subObj;
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Array.set unboxes and widens like Field.set: [1, 2.5] into a double[]
                        // gives {1.0, 2.5}, while into an int[] it gives {1, 0}, because a Double
                        // cannot narrow to int.
                        Array.set(array, i, obItem);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                field.set(instance, array);
            }
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * 反序列化
     * @param jobject json对象
     */
    final public void unMarshal(@NonNull JSONObject jobject)  throws JSONException{
        Iterator<String> iterator = jobject.keys();
        String nextKey;
        Object nextObj;
        Field f;
        while(iterator.hasNext()){
            nextKey = iterator.next();
            nextObj = jobject.get(nextKey);
            // A JSON null arrives as JSONObject.NULL, not null. It reaches assign, where it fits
            // only an Object-typed field; any other field keeps its value.
            if(TextUtils.isEmpty(nextKey) || nextObj == null){
                continue;
            }
            try {
                // getField finds public fields only, inherited ones included. A JSONException from
                // a nested array or object leaves unMarshal with the fields handled earlier
                // already assigned.
                f = getClass().getField(nextKey);
                // 针对array type，进行特化处理
                if (nextObj instanceof JSONArray) {
                    assignArray(this, f, (JSONArray) nextObj);
                }else if(nextObj instanceof JSONObject) {
                    assignObject(this, f, (JSONObject) nextObj);
                } else {
                    assign(this, f, nextObj);
                }
            } catch (NoSuchFieldException ignored) {
            }
        }
    }

    /**
     * 序列化
     * @return 返回一个构造的JSONObject
     */
    final public JSONObject marshal() {
        JSONObject jsonObject = new JSONObject();
        // getFields also returns public static and inherited public fields, so these are written
        // too.
        for(Field field: this.getClass().getFields()){
            try {
                String key = field.getName();
                Object value = field.get(this);
                // Null fields are left out of the JSON. Primitive fields are never null once
                // boxed, so an unset int field is written as 0.
                if (TextUtils.isEmpty(key) || value == null) {
                    continue;
                }
                if (value instanceof JSONBeanFrm) {
                    value = ((JSONBeanFrm) value).marshal();
                } else if (value.getClass().isArray()) {
                    value = BoxingArray(value);
                }
                // put rejects NaN and infinite doubles with a JSONException. The catch below skips
                // just that field and carries on with the rest.
                jsonObject.put(key, value);
            }catch (IllegalAccessException e){
                e.printStackTrace();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * 为成员赋值
     * @param key   成员名称
     * @param obj   赋值对象
     * @return      true | false
     */
    public boolean setValue(String key, Object obj){
        try{
            Field f = this.getClass().getField(key);
            // No type conversion happens here. A value of the wrong type, or null for a primitive
            // field, throws IllegalArgumentException, which the generic catch prints before
            // returning false. A missing or non-public name returns false without output.
            f.set(this, obj);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e){
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据成员名取对象
     * @param key   成员名称
     * @return      返回对象，如果为空则为null
     */
    @Nullable
    public Object getValue(String key){
        try{
            Field f = this.getClass().getField(key);
            // Primitive fields come back boxed. Null is returned both for a null field and for a
            // missing name, so callers cannot tell the two apart.
            return f.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e){
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
