/*
 * Feeds hand-built ad replies to SnippetUtils.serverResponseParse and checks the ICliBundle it
 * returns and the report URLs it stores on the shared AdRequest. reply wraps an ads object in a
 * successful envelope. nativeAd adds a native material whose material and ext are JSON texts
 * quoted as strings. The tests cover each material kind, the failure paths and image fetching.
 */
package com.elvenor.advlib.core;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.elvenor.advlib.TestServer;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.SnippetUtils;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnippetUtilsTest {
    private final AdRequest request = new AdRequest(new Bundle());

    static String reply(int materialType, String ads) {
        return "{'success':true,'search_id':'s1','ads':{'material_type':" + materialType + "," + ads + "}}";
    }

    public static String nativeAd(int type, String key, String material, String ext, String feature) {
        // Builds material_type 1 with exp_style 620101; material and ext go in as quoted strings,
        // so the parser must read a JSON text inside a string field.
        return reply(1, "'exp_style':620101,'exp_feature':'" + feature + "','native_material':{'type':" + type
                + ",'interaction_type':2,'" + key + "':" + JSONObject.quote(material) + ",'ext':" + JSONObject.quote(ext) + "}");
    }

    private ICliBundle parse(String reply) throws JSONException {
        // request is shared, so the report URLs of the last parse stay on it for the assertions.
        return SnippetUtils.serverResponseParse("slot", reply, request);
    }

    @Test
    public void parsesTextIconAdWithExtrasAndReportUrls() throws Exception {
        ICliBundle b = parse(nativeAd(1, "text_icon_snippet", "{'title':'T','desc':'D','url':'u1','ext_urls':['u2'],"
                + "'imp':['i'],'clk':['c'],'dp_clk':['d'],'activation_url':[{'time':0,'imp_url':['a']}]}",
                "{'coin':5,'wx_name':'w1 w2','vip':true,'n':3,'apppackage':'p','appmd5':'m','appname':'a'}", "202"));
        assertNull(b.lastError);
        assertEquals(1, b.DataType);
        assertEquals(1, b.DataContent);
        assertEquals("T", b.title);
        assertEquals("D", b.content);
        assertArrayEquals(new String[]{"u1", "u2"}, b.bmpurlarr);
        Bundle t = b.tbundle;
        assertEquals("s1", t.getString("search_id"));
        assertEquals("slot", t.getString("adslotid"));
        assertEquals(2, t.getInt("interaction_type"));
        // The parser appends 501 to exp_feature: 202 becomes 202,501, and an empty one becomes
        // just 501, as in the image case below.
        assertEquals("202,501", t.getString("exp_feature"));
        assertEquals(5, t.getBundle("incite").getInt("coin"));
        assertEquals("p", t.getBundle("appInfo").getString("apppackage"));
        assertEquals("w1 w2", t.getBundle("weixin").getString("wx_name"));
        // deviceInfo is made even though the reply has none, with an empty city.
        assertEquals("", t.getBundle("deviceInfo").getString("city"));
        assertTrue(t.getBoolean("ext_vip"));
        assertEquals(3, t.getInt("ext_n"));
        // activation_url becomes a map from each time to its imp_url list, here 0 to {a}.
        assertArrayEquals(new String[]{"a"}, ((Map<Integer, String[]>) t.getSerializable("activation_url")).get(0));
        assertArrayEquals(new String[]{"i"}, request.getOnShowedReportURL());
        assertArrayEquals(new String[]{"c"}, request.getOnClickReportURL());
        assertArrayEquals(new String[]{"d"}, request.getOnDpShowedReportURL());
    }

    @Test
    public void parsesEachMaterialKind() throws Exception {
        // material_type 0 is HTML, kept whole as content; the search id is still copied.
        ICliBundle html = parse(reply(0, "'html_snippet':'<b>x</b>','exp_style':1"));
        assertEquals(0, html.DataType);
        assertEquals("<b>x</b>", html.content);
        assertEquals("s1", html.tbundle.getString("search_id"));

        ICliBundle image = parse(nativeAd(6, "image_snippet", "{'url':'u','title':'T','width':3,'h5_url':'h'}", "{}", ""));
        assertEquals(6, image.DataContent);
        assertArrayEquals(new String[]{"u"}, image.bmpurlarr);
        assertEquals("T", image.img_extra_title);
        assertEquals(3, image.img_width);
        assertEquals("h", image.tbundle.getString("h5_url"));
        assertEquals("501", image.tbundle.getString("exp_feature"));

        ICliBundle video = parse(nativeAd(4, "video_snippet", "{'url':'v','duration':15,'video_imp':[{'time':3,'imp_url':['q']}]}", "{}", ""));
        assertEquals("v", video.content_url);
        assertEquals(15, video.video_duration);
        // video_imp times key the scaled show reports: time 3 gives {q}.
        assertArrayEquals(new String[]{"q"}, request.getScaleShowedReportURL().get(3));

        ICliBundle apks = parse(nativeAd(8, "motivate_snippet", "{'items':[{'name':'n'}]}", "{}", ""));
        assertEquals(8, apks.DataContent);
        // The items array is stored back as JSON text in content.
        assertEquals("[{\"name\":\"n\"}]", apks.content);

        // bottoming_snippet is itself a JSON text, parsed into the bottoming bundle.
        ICliBundle bottom = parse(reply(2, "'bottoming_snippet':\"{'union':'gdt','appid':'1'}\""));
        assertEquals(2, bottom.DataType);
        assertEquals("gdt", bottom.tbundle.getBundle("bottoming").getString("union"));
    }

    @Test
    public void badRepliesFail() throws Exception {
        try (TestServer server = new TestServer()) {
            BugMan.setReportURL(server.url("/report"));
            // Native type 5 with an unknown material key gives lastError "unknown error". The
            // IllegalArgumentException behind it is reported through BugMan to /report, naming
            // SnippetUtils as who.
            assertEquals("unknown error", parse(nativeAd(5, "x", "{}", "{}", "")).lastError);
            assertTrue(server.expect("exception=java.lang.IllegalArgumentException").contains("who=" + SnippetUtils.class.getName()));
        }
        try {
            // An unknown material_type 7 throws instead of returning an error bundle.
            parse(reply(7, "'exp_style':1"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A reply with success false and nothing else throws JSONException.
            parse("{'success':false}");
            fail();
        } catch (JSONException expected) {
        }
        assertNull(parse(""));
    }

    @Test
    public void fetchesImagesWhenAskedTo() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2 by 2 PNG drawn with ImageIO serves as a real image to decode.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        try (TestServer server = new TestServer().on("/missing.png", 404, "")
                .on("/i.png", ex -> TestServer.reply(ex, 200, png.toByteArray()))) {
            String material = "{'url':'" + server.url("/i.png") + "'}";
            // Images are not fetched by default; exp_feature 203 or the setImageAutoDownload
            // config turns fetching on.
            assertNull(parse(nativeAd(2, "image_snippet", material, "{}", "")).bmparr);
            assertNotNull(parse(nativeAd(2, "image_snippet", material, "{}", "203")).bmparr[0]);
            Bundle config = new Bundle();
            config.putBoolean("setImageAutoDownload", true);
            ICliBundle b = SnippetUtils.serverResponseParse("slot", nativeAd(7, "image_snippet",
                    "{'url':'" + server.url("/missing.png") + "'}", "{}", ""), new AdRequest(config));
            // A 404 image leaves its slot null without failing the parse.
            assertNull(b.bmparr[0]);
        }
    }
}
