package com.calbera.turkvod.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsUnpackerTest {

    @Test
    public void unpacksWordsByTheirIndexInTheRadix() {
        // 40 keywords w0..w39, the third one empty; radix 62 reads "a" as 10 and "A" as 36
        StringBuilder k = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            k.append(i == 0 ? "" : "|").append(i == 2 ? "" : "w" + i);
        }
        JsUnpacker packed = new JsUnpacker("<script>eval(function(p,a,c,k,e,d){e=function(c){return c};return p}("
                + "'0.1(\"2/a/A/Z\");',62,40,'" + k + "'.split('|'),0,{}))</script>");
        assertTrue(packed.detect());
        // an empty keyword leaves the word; a word past the keywords stays as it is
        assertEquals("w0.w1(\"2/w10/w36/Z\");", packed.unpack());
    }

    @Test
    public void leavesTextThatIsNotPacked() {
        JsUnpacker plain = new JsUnpacker("<script>var player = jwplayer(\"p\"); eval(\"1+1\");</script>");
        assertFalse(plain.detect());
        assertNull(plain.unpack());
    }
}
