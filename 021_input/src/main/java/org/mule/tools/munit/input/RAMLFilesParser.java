/*
 * Turns RAML files into a map of test-generation models, one per resource path, HTTP action and
 * request mime type. The constructor does all the work: it reads each stream into a string,
 * validates it, builds the RAML model, then walks the resource tree recursively and records an
 * entry for each action and body type. Results accumulate in the shared entries map, which
 * getEntries exposes once construction has finished. Any unreadable, invalid or unparseable file
 * aborts construction with an exception.
 */
package org.mule.tools.munit.input;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.mule.raml.implv2.ParserV2Utils;
import org.mule.raml.interfaces.model.IAction;
import org.mule.raml.interfaces.model.IMimeType;
import org.mule.raml.interfaces.model.IRaml;
import org.mule.raml.interfaces.model.IResource;
import org.mule.raml.interfaces.model.IResponse;
import org.mule.tools.munit.exception.InvalidRAMLException;
import org.mule.tools.munit.exception.MunitScaffolderException;
import org.mule.tools.munit.misc.APIKitTools;
import org.mule.tools.munit.model.API;
import org.mule.tools.munit.model.APIFactory;
import org.mule.tools.munit.model.ResourceActionMimeTypeTriplet;
import org.mule.tools.munit.output.GenerationModel;
import org.raml.v2.api.loader.CompositeResourceLoader;
import org.raml.v2.api.loader.DefaultResourceLoader;
import org.raml.v2.api.loader.ResourceLoader;
import org.raml.v2.api.loader.RootRamlResourceLoader;

public class RAMLFilesParser {

  private final APIFactory apiFactory;
  /**
   * Filled only during construction; a later triplet equal to an earlier one replaces that earlier
   * entry.
   */
  private Map<ResourceActionMimeTypeTriplet, GenerationModel> entries = new HashMap<>();

  /**
   * Files are handled in the iteration order of the given map, and the first failure stops
   * processing of the rest.
   */
  public RAMLFilesParser(Map<File, InputStream> fileStreams, APIFactory apiFactory) throws InvalidRAMLException, MunitScaffolderException {
    this.apiFactory = apiFactory;
    List<File> processedFiles = new ArrayList<>();
    for (Map.Entry<File, InputStream> fileInputStreamEntry : fileStreams.entrySet()) {
      File ramlFile = fileInputStreamEntry.getKey();
      String content;
      try {
        // The stream is read in full but not closed here, so closing it stays with the caller.
        content = IOUtils.toString(fileInputStreamEntry.getValue());
      } catch (IOException ioe) {
        throw new MunitScaffolderException(ioe.getMessage());
      }
      // Set before validation and building so that the parser utilities run in RAML 1.0 mode.
      System.setProperty("apikit.raml.parser.v2", "true");

      ResourceLoader resourceLoader = getResourceLoader(ramlFile.getParentFile());
      // An empty list means the file passed validation; otherwise it holds the parser's messages.
      List<String> validations = validateRaml(ramlFile, content, resourceLoader);
      if (validations.isEmpty()) {
        try {
          // Content that does not qualify for the v2 parser is skipped without error and adds no
          // entries.
          if (ParserV2Utils.useParserV2(content)) {
            IRaml raml = ParserV2Utils.build(resourceLoader, ramlFile.getPath());
            // The base URI is fixed, so every entry from every file shares the same API binding
            // address.
            collectResources(ramlFile, raml.getResources(), "http://localhost:8081/api", raml);
            processedFiles.add(ramlFile);

          }
        } catch (Exception e) {
          e.printStackTrace();
          throw new MunitScaffolderException("Could not parse [" + ramlFile.getName() + "] as root RAML file. Reason: " + e.getMessage());
        }
      } else {
        // Thrown outside the try block, so it reaches the caller unwrapped with the full list of
        // reasons.
        throw new InvalidRAMLException("The RAML file " + ramlFile.getName() + " is invalid. Reasons:" + validations, validations, ramlFile);
      }
    }
  }


  private ResourceLoader getResourceLoader(File file) {
    // Includes are resolved against the RAML file's own directory first and fall back to the
    // default loader.
    return new CompositeResourceLoader(new RootRamlResourceLoader(file), new DefaultResourceLoader());
  }

  /**
   * Returns the live map, not a copy, so changes by the caller affect this parser's state.
   */
  public Map<ResourceActionMimeTypeTriplet, GenerationModel> getEntries() {
    return entries;
  }

  private List<String> validateRaml(File ramlFile, String content, ResourceLoader resourceLoader) {
    return ParserV2Utils.validate(resourceLoader, ramlFile.getName(), content);
  }

  /**
   * Recurses into nested resources with the same base URI, so every depth of the tree is flattened
   * into entries.
   */
  private void collectResources(File filename, Map<String, IResource> resourceMap, String baseUri, IRaml raml) {
    API api = this.apiFactory.createAPIBinding(filename, null, baseUri, null);
    String path = APIKitTools.getPathFromUri(baseUri);
    Iterator<IResource> resourceIterator = resourceMap.values().iterator();

    while(resourceIterator.hasNext()) {
      IResource resource = resourceIterator.next();
      Iterator<IAction> actionIterator = resource.getActions().values().iterator();

      while(actionIterator.hasNext()) {
        IAction action = actionIterator.next();
        this.collectResource(action, resource, path, api, raml);
        resolveResponsesMimeTypeSchema(action.getResponses(), raml);

      }

      this.collectResources(filename, resource.getResources(), baseUri, raml);
    }

  }


  private void collectResource(IAction action, IResource resource, String path, API api, IRaml raml) {
    // Marks an action without a request body, which still gets one entry whose mime type is null.
    boolean addGenericAction = false;
    Map<String, IMimeType> mimeTypes = action.getBody();
    if(mimeTypes != null && !mimeTypes.isEmpty()) {
      Iterator<IMimeType> mimeTypeIterator = mimeTypes.values().iterator();

      while(mimeTypeIterator.hasNext()) {
        IMimeType mimeType = mimeTypeIterator.next();
        resolveMimeTypeSchema(mimeType, raml);
        // Adds one entry per request mime type: an action accepting JSON and XML yields two
        // entries for the same path and verb.
        this.addResource(api, resource, action, path, mimeType.getType());
      }
    } else {
      addGenericAction = true;
    }

    if(addGenericAction) {
      this.addResource(api, resource, action, path, null);
    }

  }

  private void addResource(API api, IResource resource, IAction action, String path, String mimeType) {
    // The key combines the binding, the full path, the verb name and the mime type, which may be
    // null.
    ResourceActionMimeTypeTriplet resourceActionTriplet = new ResourceActionMimeTypeTriplet(api, path + resource.getUri(), action.getType().toString(), mimeType);
    entries.put(resourceActionTriplet, new GenerationModel(api, resource, action, mimeType));
  }

  private void resolveResponsesMimeTypeSchema(Map<String, IResponse> responses, IRaml raml) {

    for (Map.Entry<String, IResponse> response : responses.entrySet()) {
      IResponse r = response.getValue();
      // Responses without a body, such as a bare 204, are skipped.
      if (r != null && r.getBody() != null) {

        for (Map.Entry<String, IMimeType> entry : r.getBody().entrySet()) {
          IMimeType mimeType = entry.getValue();
          resolveMimeTypeSchema(mimeType, raml);
        }
      }
    }
  }

  private void resolveMimeTypeSchema(IMimeType mimeType, IRaml raml) {
    if ("application/json".equals(mimeType.getType())) {
      String schema = mimeType.getSchema();
      // Non-blank schemas that do not start with a brace are treated as names of declared schemas,
      // not as inline JSON.
      if (StringUtils.isNotBlank(schema) && !schema.startsWith("{")) {
        resolveSchema(schema, raml.getSchemas());
      }
    }
  }

  /**
   * Scans every schema map, so when several declare the same id the last match wins; returns an
   * empty string if none does.
   */
  private String resolveSchema(String schemaId, List<Map<String, String>> schemas) {
    String schemaDefinition = "";
    for (Map<String, String> schema : schemas) {
      if (schema.containsKey(schemaId)) {
        schemaDefinition = schema.get(schemaId);
      }
    }
    return schemaDefinition;
  }

}
