package org.mule.tools.connectivity.sonar.client.rest;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.tools.connectivity.sonar.client.rest.client.SonarHttpClient;
import org.mule.tools.connectivity.sonar.client.rest.model.Component;
import org.mule.tools.connectivity.sonar.client.rest.model.Project;
import org.mule.tools.connectivity.sonar.client.rest.model.ProjectIssueSeverity;
import org.mule.tools.connectivity.sonar.client.rest.model.ProjectIssues;
import org.mule.tools.connectivity.sonar.client.rest.model.ProjectStatus;

/**
 * Class used to communicate with a SonarQube server using the REST API.
 */
public class SonarRestClient {

	private static final String COMPONENT_PARAM = "component";

	private static final String MEASURES_ENDPOINT = "measures/component";

	private static final String COMPONENTS_ENDPOINT = "components/show";

	/**
	 * The trailing slash lets the project key be appended directly.
	 */
	private static final String DASHBOARD_INDEX_ENDPOINT = "dashboard/index/";

	private static final String ISSUES_SEARCH_ENDPOINT = "issues/search";

	private static final String ALERT_STATUS_METRIC_NAME = "alert_status";

	private static final String METRICS_PARAM = "metricKeys";

	private static final String COMPONENT_KEYS_PARAM = "componentKeys";

	private static final String SORT_PARAM = "s";

	private static final String ASCENDING_ORDER_PARAM = "asc";

	private static final String PAGE_SIZE_PARAM = "pageSize";

	private static final String SEVERITIES_PARAM = "severities";
	
	private static final String RESOLVED_PARAM = "resolved";

	private SonarHttpClient client;
	
	private String baseUrl;
	/**
	 * Constructor with username and password to Login to the Server
	 * @param baseUrl The server URL
	 * @param user The user name to access the Sonar Server
	 * @param password The password to access the Sonar Server
	 */
	public SonarRestClient(String baseUrl, String user, String password) {
		this.baseUrl = baseUrl;
		setSonarHttpClient(new SonarHttpClient(baseUrl,user,password));
	}
	/**
	 * Constructor with a user token and a client keystore to Login to the Server
	 * @param baseUrl The server URL
	 * @param userToken The user token to access the Sonar Server
	 * @param keystorePassword The password of the keystore
	 * @param keystore The keystore file
	 * @param keystoreAlias The alias of the key in the keystore
	 */
	public SonarRestClient(String baseUrl, String userToken, String keystorePassword, File keystore, String keystoreAlias)
			throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException {
		this.baseUrl = baseUrl;
		setSonarHttpClient(new SonarHttpClient(baseUrl,userToken,keystorePassword,keystore,keystoreAlias));
	}
	
	/**
	 * Package-private, so same-package code can swap the HTTP client after construction.
	 */
	void setSonarHttpClient(SonarHttpClient sonarHttpClient) {
		this.client = sonarHttpClient;
	}
	
	/**
	 * Returns the Project Url
	 * @param projectKey
	 * @return String
	 */
	public String getProjectUrl(String projectKey) {
		return baseUrl + DASHBOARD_INDEX_ENDPOINT + projectKey;
	}

	/**
	 * Gets a Project from the Sonar Server
	 * @param projectKey The Project Key
	 * @return {@link Project}
	 * @throws Exception Error on API Call
	 */
	public Project getProject(String projectKey) throws Exception {
		return client.get(COMPONENTS_ENDPOINT, params(COMPONENT_PARAM, projectKey), Component.class).getComponent();
	}
	/**
	 * Returns the ProjectMetrices
	 * @param projectKey SonarProject key
	 * @param metrics Desired Metrices
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, String>> getProjectMetrics(String projectKey, String ...metrics) throws Exception {
		// Metric keys are comma-joined, so ("coverage", "bugs") gives "coverage,bugs" and no
		// metrics gives "". A null response, component or measures list becomes
		// IllegalArgumentException.
		Optional<Component> component = Optional.ofNullable(client.get(MEASURES_ENDPOINT,
				params(COMPONENT_PARAM, projectKey, METRICS_PARAM, String.join(",", metrics)), Component.class));
		return (List) component
				.map(Component::getComponent)
				.map(Project::getMeasures)
				.orElseThrow(IllegalArgumentException::new);
	}
	/**
	 * Returns the ProjectStatus
	 * @param projectKey Sonar project key
	 * @return ProjectStatus
	 * @throws Exception
	 */
	public ProjectStatus getProjectStatus(String projectKey) throws Exception {
		// Unlike getProjectMetrics this path has no Optional, so a null response or component
		// throws NullPointerException.
		Component component = client.get(MEASURES_ENDPOINT, params(COMPONENT_PARAM, projectKey, METRICS_PARAM, ALERT_STATUS_METRIC_NAME),
				Component.class);
		return new ProjectStatus(takeByKey(component.getComponent().getMeasures(), ALERT_STATUS_METRIC_NAME));
	}
	/**
	 * Returns the unresolved issues of the project
	 * 
	 * @param projectKey Sonar project key
	 * @return ProjectIssues
	 * @throws Exception
	 */
	public ProjectIssues getProjectIssues(String projectKey) throws Exception {
		// A null size and an empty severity list leave pageSize and severities unset, so the
		// server defaults apply.
		return getProjectIssues(projectKey, null, Collections.emptyList());
	}
	/**
	 * Returns the ProjectIssues 
	 * @param projectKey The Sonar Projectkey to gather information about
	 * @param maxResults Objects to return.
	 * @return ProjectIssues
	 * @throws Exception
	 */
	public ProjectIssues getProjectIssues(String projectKey, Integer maxResults) throws Exception {
		// Results are always restricted to unresolved issues and sorted by severity in descending
		// order. pageSize is sent only when maxResults is non-null.
		Map<String, String> params = new HashMap<>();
		params.put(COMPONENT_KEYS_PARAM, projectKey);
		params.put(SORT_PARAM, "SEVERITY");
		params.put(ASCENDING_ORDER_PARAM, "false");
		params.put(RESOLVED_PARAM, "false");
		if(maxResults != null) {
			params.put(PAGE_SIZE_PARAM, maxResults.toString());
		}
		
		return client.get(ISSUES_SEARCH_ENDPOINT, params, ProjectIssues.class);
	}
	/**
	 * Returns the ProjectIssues for given severity
	 * @param projectKey Sonar Project key
	 * @param maxResults How much objects are returned
	 * @param severity Severity the objects should have.
	 * @return ProjectIssues for given information
	 * @throws Exception
	 */
	public ProjectIssues getProjectIssues(String projectKey, Integer maxResults, ProjectIssueSeverity severity) throws Exception {
		// severity must not be null. The one-element list passes the non-empty check, and its
		// element is then converted with toString.
		return getProjectIssues(projectKey, maxResults, Collections.singletonList(severity));
	}
	/**
	 * Returns the ProjectIssues for list of given severities
	 * @param projectKey Sonar Projet key of the project to get information of
	 * @param maxResults How much objects are returned
	 * @param severities Severities the returned issues should match.
	 * @return ProjectIssues for given severities
	 * @throws Exception
	 */
	public ProjectIssues getProjectIssues(String projectKey, Integer maxResults, List<ProjectIssueSeverity> severities) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put(COMPONENT_KEYS_PARAM, projectKey);
		params.put(SORT_PARAM, "SEVERITY");
		params.put(ASCENDING_ORDER_PARAM, "false");
		params.put(RESOLVED_PARAM, "false");
		if (severities != null && severities.size() > 0) {
			// Severities are joined in list order, so constants A and B give "A,B".
			params.put(SEVERITIES_PARAM, severities.stream().map(Enum::toString).collect(Collectors.joining(",")));
		}
		if (maxResults != null) {
			params.put(PAGE_SIZE_PARAM, maxResults.toString());
		}
		
		return client.get(ISSUES_SEARCH_ENDPOINT, params, ProjectIssues.class);
	}

	/**
	 * Arguments alternate key and value, so ("a", "1", "b", "2") gives {a=1, b=2}. An odd count
	 * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	private Map<String, String> params(String ... keyValuePairs) {
		Map<String, String> parameters = new HashMap<>();

		for (int i = 0; i < keyValuePairs.length; i = i + 2) {
			parameters.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}

		return parameters;
	}

	/**
	 * Matches on each map's "metric" entry rather than on map keys, and the first match wins. A
	 * map with no "metric" entry throws NullPointerException. No match throws RuntimeException.
	 */
	private <K, V> Map<K, V> takeByKey(List<Map<K, V>> map, K key) {
		Optional<Map<K, V>> result = map.stream().filter(m -> m.get("metric").equals(key)).findFirst();
		if (!result.isPresent()) {
			throw new RuntimeException("No entry found with the given key.");
		}
		return result.get();
	}
}
