/*
 * Checks plain helpers on values from JS and on NV21 frames: reading map values as int or string
 * with defaults, mapping a transparency of 0 to 100 to an alpha, and rotating frames and
 * converting them to NV12. No page or device is needed.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DataRulesTest {

    @Test
    public void valuesFromJsAreReadAsStringOrAnyNumberElseTheDefault() {
        Map<String, Object> map = new HashMap<>();
        map.put("text", "12.7");
        map.put("long", 5L);
        map.put("decimal", new BigDecimal("3.9"));
        map.put("bad", "abc");
        map.put("nested", new HashMap<>());

        // Strings are parsed as decimals and truncated, so 12.7 gives 12. Any Number is truncated
        // too, so 3.9 gives 3. An unparsable string, a missing key or a null map gives the
        // default.
        assertEquals(12, DataUtil.getIntValue(map, "text", 0));
        assertEquals(5, DataUtil.getIntValue(map, "long", 0));
        assertEquals(3, DataUtil.getIntValue(map, "decimal", 0));
        assertEquals(7, DataUtil.getIntValue(map, "bad", 7));
        assertEquals(7, DataUtil.getIntValue(map, "missing", 7));
        assertEquals(7, DataUtil.getIntValue(null, "text", 7));
        // getStringValue renders a number as its text, gives null for a missing key, and gives the
        // supplied default for a nested map.
        assertEquals("3.9", DataUtil.getStringValue(map, "decimal"));
        assertNull(DataUtil.getStringValue(map, "missing"));
        assertEquals("d", DataUtil.getStringValue(map, "nested", "d"));
    }

    @Test
    public void transparencyZeroIsOpaqueAndHundredIsClear() {
        // Higher transparency means lower alpha. 50 gives 128, so the halfway value rounds up, and
        // inputs below 0 or above 100 clamp to 255 or 0.
        assertEquals(255, Utils.getAlphaValue255(0));
        assertEquals(128, Utils.getAlphaValue255(50));
        assertEquals(0, Utils.getAlphaValue255(100));
        assertEquals(0, Utils.getAlphaValue255(150));
        assertEquals(255, Utils.getAlphaValue255(-5));
    }

    /** A 4 x 2 NV21 frame: Y 0..7, then one VU row (V1 U1 V2 U2). */
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};

    @Test
    public void rotationsTurnAnNv21FrameAQuarterEachWayKeepingItsChroma() {
        // Turned clockwise, the 4 x 2 luma becomes 2 x 4, and each new row reads one column from
        // bottom to top: 4,0 then 5,1. The chroma bytes come out in the same order here, and
        // turning back by 270 restores the frame exactly.
        byte[] clockwise = SYUtils.rotateYUV420Degree90(FRAME, new byte[12], 4, 2);
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 20, 21}, clockwise);
        byte[] back = SYUtils.rotateYUV420Degree270(clockwise, new byte[12], 2, 4);
        assertArrayEquals(FRAME, back);
    }

    @Test
    public void nv21BecomesNv12WithEachChromaPairSwapped() {
        byte[] nv12 = new byte[12];
        // Luma is copied as it is, and each V,U pair becomes U,V, so 10,11 turns into 11,10.
        SYUtils.NV21toI420SemiPlanar(FRAME, nv12, 4, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 10, 21, 20}, nv12);
    }
}
