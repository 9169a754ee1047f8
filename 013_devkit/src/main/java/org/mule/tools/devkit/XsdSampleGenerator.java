/*
 * initialize must run first. It parses the schema with namespace awareness, reads the
 * targetNamespace, derives the prefix from it and prepares an XPath bound to the xs prefix, and
 * stores all of these in fields the other methods read. generateSamples and generateFlows then
 * walk the top-level xs:element declarations through elements() and turn each one into markup
 * whose attributes come from attributes(). Every attribute value is a ${name} placeholder, so the
 * output is a template to be filled in.
 */
package org.mule.tools.devkit;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a connector's schema: its global elements are the connector's config (the one whose name
 * ends in "config") and its operations, each with the attributes of its type. Writes a sample of
 * each element, or a Mule configuration with the config and one flow per operation.
 */
public class XsdSampleGenerator {

    private static final String MULE_NAMESPACE = "http://www.mulesoft.org/schema/mule/core";

    private Document schema;
    private XPath xpath;
    private String namespace;
    private String prefix;

    public void initialize(String xsdPath) throws ParserConfigurationException, SAXException, IOException, URISyntaxException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        schema = factory.newDocumentBuilder().parse(new File(xsdPath));
        namespace = schema.getDocumentElement().getAttribute("targetNamespace");
        // the prefix is the last segment of the namespace: .../schema/mule/sfdc gives sfdc
        String path = new URI(namespace).getPath();
        prefix = path.substring(path.lastIndexOf('/') + 1);
        xpath = XPathFactory.newInstance().newXPath();
        // XPath on a namespace-aware document needs its prefixes bound. Here xs resolves to the
        // XML Schema namespace and any other prefix to no namespace, so the expressions in this
        // class can only use xs.
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String p) {
                return "xs".equals(p) ? XMLConstants.W3C_XML_SCHEMA_NS_URI : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return Collections.<String>emptyList().iterator();
            }
        });
    }

    public String getSampleDocFileName() {
        return prefix + ".xml.sample";
    }

    /**
     * Writes getSampleDocFileName() into the outputPath folder: each global element with its
     * attributes, between BEGIN_INCLUDE and END_INCLUDE comments.
     */
    public void generateSamples(String xsdPath, String outputPath) throws XPathExpressionException, IOException {
        StringBuilder samples = new StringBuilder();
        // Only top-level declarations are taken, in schema order; local elements nested inside
        // types are never sampled.
        for (Element element : elements("/xs:schema/xs:element", schema)) {
            String name = prefix + ":" + element.getAttribute("name");
            // For prefix crm and a config element with username and password attributes, this
            // writes <crm:config username="${username}" password="${password}"/> between the two
            // marker comments.
            samples.append("<!-- BEGIN_INCLUDE(").append(name).append(") -->\n<").append(name);
            for (String attribute : attributes(element)) {
                samples.append(' ').append(attribute).append("=\"${").append(attribute).append("}\"");
            }
            samples.append("/>\n<!-- END_INCLUDE(").append(name).append(") -->\n");
        }
        File folder = new File(outputPath);
        // mkdirs creates the folder and any missing parents, and does nothing when the folder
        // exists. Files.write then replaces any earlier sample file.
        folder.mkdirs();
        Files.write(new File(folder, getSampleDocFileName()).toPath(), samples.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes outputPath as one Mule configuration: the config element and a flow per operation
     * that refers to it.
     */
    public void generateFlows(String xsdPath, String outputPath) throws ParserConfigurationException, XPathExpressionException, IOException {
        Document flows = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element mule = flows.createElementNS(MULE_NAMESPACE, "mule");
        // Binds the connector prefix, on the root element, to the namespace that every sample
        // element is created in.
        mule.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespace);
        flows.appendChild(mule);
        String configName = prefix + "-config";
        List<Element> operations = new ArrayList<Element>();
        for (Element element : elements("/xs:schema/xs:element", schema)) {
            // The check ignores case, so both config and global-config match. Every matching
            // element becomes a config named prefix-config, and every other element becomes an
            // operation.
            if (element.getAttribute("name").toLowerCase().endsWith("config")) {
                Element config = sample(flows, element);
                config.setAttribute("name", configName);
                mule.appendChild(config);
            } else {
                operations.add(element);
            }
        }
        // Operations are held back and appended in a second loop, so the config always comes
        // before the flows, whatever order the schema uses.
        for (Element operation : operations) {
            Element flow = flows.createElementNS(MULE_NAMESPACE, "flow");
            flow.setAttribute("name", operation.getAttribute("name") + "-flow");
            Element processor = sample(flows, operation);
            // Each processor refers to the config by the name set above, for example crm-config
            // for prefix crm.
            processor.setAttribute("config-ref", configName);
            flow.appendChild(processor);
            mule.appendChild(flow);
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(flows), new StreamResult(new File(outputPath)));
        } catch (TransformerException e) {
            // Transformer failures are rethrown as IOException, with the original exception as the
            // cause.
            throw new IOException(e);
        }
    }

    private Element sample(Document document, Element element) throws XPathExpressionException {
        Element sample = document.createElementNS(namespace, prefix + ":" + element.getAttribute("name"));
        for (String attribute : attributes(element)) {
            // Attributes are set without a namespace, so they are written without a prefix.
            sample.setAttribute(attribute, "${" + attribute + "}");
        }
        return sample;
    }

    /**
     * The attributes of the global element's inline type, or of the named complex type it refers
     * to; not those of the elements nested in that type.
     */
    private List<String> attributes(Element element) throws XPathExpressionException {
        // The path is relative to the global element. ancestor::xs:element counts that element
        // itself, so a count of exactly 1 keeps the attributes of its inline type. Attributes
        // inside nested local elements have at least one more element ancestor and are dropped.
        List<Element> found = elements("xs:complexType//xs:attribute[count(ancestor::xs:element) = 1]", element);
        String type = element.getAttribute("type");
        if (!type.isEmpty()) {
            // For type="crm:ContactType", the text after the first colon, ContactType, names the
            // top-level complex type. With no colon, indexOf gives -1 and the whole value is used.
            // A built-in type such as xs:string matches no complex type and adds nothing. Inside a
            // named type every element ancestor is a nested one, so not(...) excludes all of them.
            // Inline attributes come first, and duplicates are kept.
            found.addAll(elements("/xs:schema/xs:complexType[@name='" + type.substring(type.indexOf(':') + 1) + "']//xs:attribute[not(ancestor::xs:element)]", schema));
        }
        List<String> names = new ArrayList<String>();
        for (Element attribute : found) {
            names.add(attribute.getAttribute("name"));
        }
        return names;
    }

    private List<Element> elements(String expression, Object context) throws XPathExpressionException {
        // The context is the document for absolute paths or a schema element for relative ones.
        // Every expression used here selects elements, so the cast holds.
        NodeList nodes = (NodeList) xpath.evaluate(expression, context, XPathConstants.NODESET);
        List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }
}
