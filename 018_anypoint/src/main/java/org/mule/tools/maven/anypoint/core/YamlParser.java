/*
 * Maps a YAML layer file onto the Layer model through Jackson with its YAML factory. A missing
 * file or content that cannot be mapped surfaces as an IOException, which the deploy goal turns
 * into a build failure.
 */
package org.mule.tools.maven.anypoint.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;

import org.mule.tools.maven.anypoint.model.Layer;

public class YamlParser {

    public static Layer parseLayerYaml(String filePath) throws IOException {
        File file = new File(filePath);
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        return mapper.readValue(file, Layer.class);
    }
}
