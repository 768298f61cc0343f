/*
 * Checks ViewResolver against a "greeting" template. Model values appear in the output, a
 * placeholder with no model entry (<<<unknown>>>) stays as written, and an unknown template name
 * throws RuntimeException.
 */
package com.thoughtworks.go.addon.businesscontinuity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ViewResolverTest {
    @Test
    public void replacesEachPlaceholderOfTheModelAndLeavesTheOthers() {
        Map<String, String> model = new HashMap<>();
        model.put("name", "standby");
        model.put("server", "primary");

        assertEquals("<p>Hello standby, standby is on primary since <<<unknown>>></p>\n", new ViewResolver().resolveView("greeting", model));
        assertThrows(RuntimeException.class, () -> new ViewResolver().resolveView("missing", model));
    }
}
