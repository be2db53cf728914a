/*
 * Checks the reflective bean mapping of JSONBeanFrm on two nested bean classes. unMarshal fills
 * public fields from JSON by name and type, marshal writes them back, and setValue and getValue
 * read and write one field by name. It also checks ICliBundleFactory.getErrorBundle.
 */
package com.elvenor.advlib.core;

import static org.junit.Assert.*;

import com.elvenor.advlib.__remote__.core.coreutils.ICliBundleFactory;
import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONBeanFrmTest {
    public static class Item extends JSONBeanFrm {
        public String name;
        public int size;
        public long big;
        public double ratio;
    }

    public static class Box extends JSONBeanFrm {
        public Item item;
        public Item[] items;
        public String[] tags;
        public boolean open;
        public int[] sizes;
    }

    @Test
    public void errorBundleCarriesTheMessage() {
        assertEquals("no fill", ICliBundleFactory.getErrorBundle("no fill").lastError);
        // An empty message gives no bundle at all.
        assertNull(ICliBundleFactory.getErrorBundle(""));
    }

    @Test
    public void unMarshalFillsNestedBeansAndArraysAndMarshalGivesThemBack() throws Exception {
        Box box = new Box();
        // org.json's parser accepts the single-quoted text. 'unknown' has no field and brings no
        // failure, and items holds a null between two objects.
        box.unMarshal(new JSONObject("{'item':{'name':'a','size':2,'big':3,'ratio':4},'sizes':[1,'two',3],'items':[{'name':'b'},null,{'name':'c'}],"
                + "'tags':['x','y'],'open':true,'unknown':1}"));
        assertEquals("a", box.item.name);
        assertEquals(2, box.item.size);
        // whole numbers widen into long and double fields; an item of another type is left out
        assertEquals(3, box.item.big);
        assertEquals(4.0, box.item.ratio, 0);
        // 'two' is not a number, so its slot keeps the int default 0 rather than shortening the
        // array.
        assertArrayEquals(new int[]{1, 0, 3}, box.sizes);
        assertEquals(3, box.items.length);
        assertEquals("c", box.items[2].name);
        assertArrayEquals(new String[]{"x", "y"}, box.tags);
        assertTrue(box.open);

        JSONObject out = box.marshal();
        assertEquals("a", out.getJSONObject("item").getString("name"));
        // marshal drops the null item, so three items become two and "c" moves from index 2 to 1.
        assertEquals(2, out.getJSONArray("items").length());
        assertEquals("c", out.getJSONArray("items").getJSONObject(1).getString("name"));
        assertEquals("y", out.getJSONArray("tags").getString(1));
    }

    @Test
    public void setValueAndGetValueKeepToTheFieldsType() {
        Item item = new Item();
        assertTrue(item.setValue("name", "n"));
        assertEquals("n", item.getValue("name"));
        // A value of the wrong type is refused with false, as is an unknown field name.
        assertFalse(item.setValue("size", "not a number"));
        assertFalse(item.setValue("missing", 1));
        assertNull(item.getValue("missing"));
    }
}
