/*
 * Loads an HTML template from the classpath and fills its <<<key>>> placeholders from a model map,
 * e.g. view "setup" reads /webapp/views/setup.html.
 */
package com.thoughtworks.go.addon.businesscontinuity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class ViewResolver {

    private String location = "/webapp/views";

    public String resolveView(String viewName, Map<String, String> modelMap) {
        try (InputStream resourceAsStream = getResourceAsStream(viewName)) {
            String template = IOUtils.toString(resourceAsStream, "UTF-8");
            // Keys are replaced one after another in map order, so a value that itself contains a
            // placeholder may be filled by a later key.
            for (String modelKey : modelMap.keySet()) {
                template = template.replace(String.format("<<<%s>>>", modelKey), modelMap.get(modelKey));
            }

            return template;
        } catch (IOException e) {
            throw new RuntimeException(String.format("Could not resolve html view %s", viewName), e);
        }
    }

    InputStream getResourceAsStream(String viewName) {
        return getClass().getResourceAsStream(resolvePath(viewName));
    }

    private String resolvePath(String viewName) {
        return String.format("%s/%s.html", location, viewName);
    }

}
