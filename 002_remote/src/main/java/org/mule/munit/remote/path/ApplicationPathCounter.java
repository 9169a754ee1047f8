/*
 * Parses the application's XML config files with a namespace-aware DOM parser and records an
 * index-based path string for the elements nested under each flow, sub-flow and batch job, in
 * three insertion-ordered sets. count must finish before any getter is called; until then the
 * getters throw IllegalStateException. count walks each file's top-level constructs, countFlow
 * separates a flow's processors from its error handling, and addPaths recurses through every
 * descendant element using the children helper.
 */
package org.mule.munit.remote.path;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ApplicationPathCounter {

  private Set<String> flowPaths;
  private Set<String> subFlowPaths;
  private Set<String> batchPaths;

  /**
   * Becomes true only after every listed file has parsed; validateState checks it.
   */
  private Boolean executed = false;

  public Set<String> getFlowPaths()
  {
    this.validateState();
    return this.flowPaths;
  }

  public Set<String> getSubFlowPaths()
  {
    this.validateState();
    return this.subFlowPaths;
  }

  public Set<String> getBatchPaths()
  {
    this.validateState();
    return this.batchPaths;
  }

  /**
   * Reads each of the comma-separated config files under appDir and records one path per message
   * processor: "/flow/processors/0", nested "/flow/processors/0/1", error handler "/flow/es/0",
   * "/sub-flow/subprocessors/0" and "/job/input/0", "/job/process-records/0/0", "/job/on-complete/0".
   */
  public void count(String resources, File appDir)
  {
    // Each call starts from empty sets, so repeated counts do not accumulate, and identical paths
    // from different files collapse into one entry.
    this.flowPaths = new LinkedHashSet<String>();
    this.subFlowPaths = new LinkedHashSet<String>();
    this.batchPaths = new LinkedHashSet<String>();

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    try
    {
      for (String resource : resources.split(","))
      {
        // Each name is trimmed and resolved against appDir, so "a.xml, b.xml" reads both files. A
        // parse or I/O failure ends the loop and is rethrown below as IllegalStateException.
        Element mule = factory.newDocumentBuilder().parse(new File(appDir, resource.trim())).getDocumentElement();
        for (Element construct : this.children(mule))
        {
          // flow names escape their slashes, as the coverage paths do
          String name = "/" + construct.getAttribute("name").replace("/", "\\/");
          // Top-level elements other than flow, sub-flow and job are ignored.
          if ("flow".equals(construct.getLocalName()))
          {
            this.countFlow(name, construct);
          }
          else if ("sub-flow".equals(construct.getLocalName()))
          {
            this.addPaths(this.subFlowPaths, name + "/subprocessors", this.children(construct));
          }
          else if ("job".equals(construct.getLocalName()))
          {
            for (Element phase : this.children(construct))
            {
              // Each phase element of a job gets its own index sequence under the phase's local
              // name.
              this.addPaths(this.batchPaths, name + "/" + phase.getLocalName(), this.children(phase));
            }
          }
        }
      }
    }
    catch (ParserConfigurationException | SAXException | IOException e)
    {
      throw new IllegalStateException("Could not read the application's configuration: " + e.getMessage(), e);
    }

    this.executed = true;
  }

  private void countFlow(String name, Element flow)
  {
    List<Element> processors = new ArrayList<Element>();
    for (Element child : this.children(flow))
    {
      String type = child.getLocalName();
      if (type.endsWith("exception-strategy") || "error-handler".equals(type))
      {
        // Error-handling children are indexed from 0 under /es, separately from processors. A
        // second handler in the same flow produces the same indices, and the set merges them.
        this.addPaths(this.flowPaths, name + "/es", this.children(child));
      }
      else if (!type.endsWith("inbound-endpoint") && !type.endsWith("listener"))
      {
        // Inbound endpoints and listeners are skipped, so indices count only the kept children.
        // For example, with children listener, logger and choice, the logger becomes /processors/0
        // and the choice /processors/1.
        processors.add(child);
      }
    }
    this.addPaths(this.flowPaths, name + "/processors", processors);
  }

  private void addPaths(Set<String> paths, String parent, List<Element> processors)
  {
    // Depth-first, with the parent's path added before its children's. For example, a choice at
    // /f/processors/1 with two routes yields /f/processors/1, then /f/processors/1/0 and
    // /f/processors/1/1. Every child element gets a path, not just message processors.
    for (int i = 0; i < processors.size(); i++)
    {
      String path = parent + "/" + i;
      paths.add(path);
      this.addPaths(paths, path, this.children(processors.get(i)));
    }
  }

  private List<Element> children(Element element)
  {
    List<Element> children = new ArrayList<Element>();
    // Text, comment and other non-element nodes are skipped, so indices depend only on element
    // order.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child instanceof Element)
      {
        children.add((Element) child);
      }
    }
    return children;
  }

  private void validateState()
  {
    if(false == this.executed)
    {
      throw new IllegalStateException("No count has been executed");
    }
  }
}
