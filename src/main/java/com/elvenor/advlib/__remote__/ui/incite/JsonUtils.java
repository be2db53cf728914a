/*
 * Turns JSON array text into a list of beans, one new beanClass instance per element, filled with
 * unMarshal and kept in array order.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtils {
    private JsonUtils() {
    }

    /**
     * @param json a JSON array of objects, as text
     * @return one bean of beanClass for each object, filled by JSONBeanFrm
     */
    public static <T extends JSONBeanFrm> List<T> parseJsonToBeanList(String json, Class<T> beanClass)
            throws JSONException, InstantiationException, IllegalAccessException {
        JSONArray array = new JSONArray(json);
        List<T> beans = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            T bean = beanClass.newInstance();
            // getJSONObject throws JSONException when an element is not an object, so one bad
            // element fails the whole list; an empty array gives an empty list.
            bean.unMarshal(array.getJSONObject(i));
            beans.add(bean);
        }
        return beans;
    }
}
