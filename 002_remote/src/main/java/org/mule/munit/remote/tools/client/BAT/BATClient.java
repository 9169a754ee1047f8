/*
 * Gives BATClientBase its authentication. It gets a bearer token from the authentication service,
 * picking the service call by the concrete credential type. It reads the organization id from the
 * current-user profile that the same service returns.
 */
package org.mule.munit.remote.tools.client.BAT;

import org.mule.tools.client.authentication.AuthenticationServiceClient;
import org.mule.tools.client.authentication.model.AnypointCredential;
import org.mule.tools.client.authentication.model.ConnectedAppCredentials;
import org.mule.tools.client.authentication.model.Credentials;

public class BATClient extends BATClientBase {
  protected final AnypointCredential credentials;
  private final AuthenticationServiceClient authenticationServiceClient;

  public BATClient(String baseUri, AnypointCredential credentials,
      AuthenticationServiceClient authenticationServiceClient) {
    super(baseUri);
    this.credentials = credentials;
    this.authenticationServiceClient = authenticationServiceClient;
  }

  @Override
  protected String getBearerToken() {
    // Credentials is tested first, so an object that matches both types takes the user-credential
    // path. Any other credential type fails with a RuntimeException.
    if (credentials instanceof Credentials) {
      return authenticationServiceClient.getBearerToken((Credentials) credentials);
    } else if (credentials instanceof ConnectedAppCredentials) {
      return authenticationServiceClient.getBearerTokenForConnectedApp((ConnectedAppCredentials) credentials);
    } else {
      throw new RuntimeException("Credentials type not supported.");
    }
  }

  @Override
  protected String getOrganizationId() {
    return authenticationServiceClient.getMe().user.organization.id;
  }

  @Override
  public void renewToken() {
    this.bearerToken = getBearerToken();
  }
}
