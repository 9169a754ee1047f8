/*
 * Builds and renders an operation coverage report. generateReport takes each connector processor
 * and finds the flows whose connector operations match the processor's name or XML name. It then
 * finds the test classes that name any of those flows and records them on one report item per
 * processor. writeReport serializes a finished report as a Bootstrap-styled HTML page under the
 * project path, so a report is generated first and then passed in. All matching is exact string
 * equality.
 */
package org.mule.tools.automationtestcoverage.reports;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.processing.Messager;

import org.apache.log4j.Logger;
import org.mule.tools.automationtestcoverage.model.AutomationCoverageReport;
import org.mule.tools.automationtestcoverage.model.AutomationCoverageReportItem;
import org.mule.tools.automationtestcoverage.model.ConnectorProcessorInfo;
import org.mule.tools.automationtestcoverage.model.FlowInfo;
import org.mule.tools.automationtestcoverage.model.TestSourceItemInfo;

public class ConnectorAutomationCoverageReport {

	/**
	 * Concatenated directly onto projectPath, so projectPath needs a trailing separator for the
	 * file to land inside the project directory.
	 */
	private static final String reportsRelativePath = "target/reports/certification/";

	private Messager messager;

	private Logger logger = Logger.getLogger(ConnectorAutomationCoverageReport.class);

	private String projectPath;

	public ConnectorAutomationCoverageReport(Messager messager,
			String projectPath) {
		this.messager = messager;
		this.projectPath = projectPath;
	}

	/**
	 * Yields one item per operation, in input order. An operation that no flow uses, or whose
	 * flows no test names, gets an empty covered-files list. Example: operation create used by
	 * flow createFlow, which test class a.BTest names, gives an item listing a.BTest.
	 */
	public AutomationCoverageReport generateReport(
			List<ConnectorProcessorInfo> inspectedOperations,
			List<FlowInfo> inspectedTestResourcesForFlowOperations,
			List<TestSourceItemInfo> inspectedTestSourcesForCallsToFlows) {

		AutomationCoverageReport automationCoverageReport = new AutomationCoverageReport();

		for (ConnectorProcessorInfo opInfo : inspectedOperations) {
			AutomationCoverageReportItem automationCoverageReportItem = new AutomationCoverageReportItem(
					opInfo);

			List<FlowInfo> flowsCalledByOperation = inspectFlowsThatCallOperation(
					opInfo, inspectedTestResourcesForFlowOperations);

			List<String> inspectTestSourcesThatCallFlow = inspectTestSourcesThatCallFlow(
					flowsCalledByOperation, inspectedTestSourcesForCallsToFlows);

			automationCoverageReportItem
					.addTestFilesCovered(inspectTestSourcesThatCallFlow);
			automationCoverageReport
					.addAutomationCoverageReportItem(automationCoverageReportItem);
		}
		return automationCoverageReport;
	}

	/**
	 * Returns each matching flow at most once, in input order. The break stops scanning a flow
	 * after its first matching operation, so a flow naming the processor twice is not added twice.
	 */
	private List<FlowInfo> inspectFlowsThatCallOperation(
			ConnectorProcessorInfo connectorOperationInfo,
			List<FlowInfo> inspectedTestResourcesForFlowOperations) {
		List<FlowInfo> calledFlows = new LinkedList<FlowInfo>();
		for (FlowInfo flowInfo : inspectedTestResourcesForFlowOperations) {
			for (String flowConnectionOpeartion : flowInfo
					.getConnectorOperations()) {
				if (flowConnectionOpeartion.equals(connectorOperationInfo
						.getProcessorName())
						|| flowConnectionOpeartion
								.equals(connectorOperationInfo
										.getProcessorXmlName())) {
					calledFlows.add(flowInfo);
					break;
				}
			}
		}
		return calledFlows;
	}

	/**
	 * Gathers the fully qualified class name of every test source naming at least one of the given
	 * flows. A name repeats only if the input holds repeated entries.
	 */
	private List<String> inspectTestSourcesThatCallFlow(
			List<FlowInfo> flowsCalledByOperation,
			List<TestSourceItemInfo> inspectedTestSourcesForCallsToFlows) {
		List<String> fileNames = new LinkedList<String>();
		for (TestSourceItemInfo testSourceItemInfo : inspectedTestSourcesForCallsToFlows) {
			if (testSourceUseSomeFlow(testSourceItemInfo,
					flowsCalledByOperation)) {
				fileNames.add(testSourceItemInfo.getFqnClass());
			}
		}

		return fileNames;
	}

	/**
	 * Returns true at the first flow name the test source shares with the matched flows. A null
	 * flow list or a null name list counts as no match rather than failing.
	 */
	private boolean testSourceUseSomeFlow(TestSourceItemInfo testSourceItemInfo,
			List<FlowInfo> flowsCalledByOperation) {
		if (flowsCalledByOperation != null && testSourceItemInfo.getFlowNames() != null){
			for (FlowInfo flowInfo : flowsCalledByOperation) {
				for (String flowName : testSourceItemInfo.getFlowNames()) {
					if (flowName.equals(flowInfo.getFlowName())) {
						return true;
					}
				}
			}	
		}
		return false;
	}

	public void writeReport(AutomationCoverageReport report) {
		// With projectPath /p/ this resolves to
		// /p/target/reports/certification/automation-coverage-report.html.
		String reportFilePath = projectPath + reportsRelativePath + "automation-coverage-report.html";
		String fileEncoding = "UTF-8";
		PrintWriter pw = null;
		
		try {
			File f = new File(reportFilePath);
			File fParent = f.getParentFile();
			// Missing parent directories are created first, and a failed mkdirs aborts before any
			// output is opened.
			if (!fParent.exists()) {
			    if (!fParent.mkdirs()) {
			        throw new RuntimeException("Couldn't create dir: " + fParent);
			    }
			}
			if (!f.exists()) {
				f.createNewFile();
			}
			// Opening the PrintWriter truncates an existing file, so each run replaces the
			// previous report.
			pw = new PrintWriter(f,fileEncoding);
		} catch (FileNotFoundException e1) {
			// Each checked failure is rethrown unchecked with the path or encoding, so callers
			// need no throws clause.
			throw new RuntimeException("File not found in location: " + reportFilePath, e1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("File encoding (" + fileEncoding + ") not supported", e);
		} catch (IOException e2) {
			throw new RuntimeException("Can not create report file in location: " + reportFilePath, e2);
		}
		
		//Header 
		pw.print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
		pw.print("<title>Automation Coverage Report</title>");
		pw.print("<link href=\"http://netdna.bootstrapcdn.com/bootstrap/3.0.3/css/bootstrap.min.css\" rel=\"stylesheet\">");
		pw.print("<style type=\"text/css\">.container { margin-top: 10px; } .overview span { margin-right: 8px; margin-left:5px; } thead tr { color: white; background-color: black; font-weight: bold; } .inline { display: inline } </style>");
		pw.print("</head><body><div class=\"container\">");
		
		//General status
		pw.print("<div class=\"overview\">");
		pw.print("<h2>General status</h2>");
		// The pass flag, counts and per-item states all come from the report model; this method
		// only renders them.
		if (report.getAutomationPassed()){
			pw.print("<div class=\"alert alert-success\"><strong>Automation Coverage passed!</strong> You successfully have covered all the operations in the connector.</div>");
		} else{
			pw.print("<div class=\"alert alert-danger\"><strong>Automation coverage not passed!</strong> There are still some operations in the connector that are not covered.</div>");
		}
		pw.print("</div>");
		
		//Counts
		pw.print("<div class=\"overview\">");
		pw.print("<h2>Operations detail</h2>");
		pw.print("<div class=\"inline\">Total operations<span class=\"label label-default\">" + report.getOperations() + "</span></div>");
		pw.print("<div class=\"inline\">Covered<span class=\"label label-success\">" + report.getOperationsCovered() + "</span></div>");
		pw.print("<div class=\"inline\">Skipped<span class=\"label label-warning\">" + report.getOperationsSkipped() + "</span></div>");
		pw.print("<div class=\"inline\">Uncovered<span class=\"label label-danger\">" + report.getOperationsUncovered() + "</span></div>");
		
		//Table
		pw.print("<table class=\"table\"><thead><tr>");
		pw.print("<td>Operation Name</td>");
		pw.print("<td>Covered in class</td>");
		pw.print("</tr></thead>");
		pw.print("<tbody>");
		
		for (AutomationCoverageReportItem item : report.getItems()){
			pw.print("<tr class=\"");
			// Skipped is checked before covered, so a skipped operation shows as a warning even
			// when tests cover it.
			pw.print(item.getSkippedOperation() ? "alert-warning" : 
						(item.getCoveredOperation() ? "alert-success" : "alert-danger"));
			pw.print("\">");
			pw.print("<td>" + item.getConnectorOperationInfo().getProcessorName() + "</td>");
			pw.print("<td><ul>");
			// An uncovered operation renders an empty list in this cell.
			for (String file : item.getTestFilesCovered())
				pw.print ("<li>" + file + "</li>");
			pw.print("</ul></td>");
			pw.print("</tr>");
		}
		
		pw.print("</tbody></table></div>");
		
		//Report closure
		pw.print("</div></body></html>");
		// Closing flushes the buffered page to the file.
		pw.close();
	}
}
