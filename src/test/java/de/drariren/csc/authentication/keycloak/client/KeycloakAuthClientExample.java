package de.drariren.csc.authentication.keycloak.client;

import java.io.FileInputStream;
import java.io.InputStream;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;

/**
 * Prints an Authorization header value. Arguments: the path of an adapter config (keycloak.json)
 * and, for the password grant, a username and a password.
 */
public class KeycloakAuthClientExample {

  public static void main(String[] args) throws Exception {
    KeycloakDeployment deployment;
    try (InputStream inputStream = new FileInputStream(args[0])) {
      deployment = KeycloakDeploymentBuilder.build(inputStream);
    }
    var client = args.length < 3 ? new KeycloakAuthClient(deployment)
                                 : new KeycloakAuthClient(deployment, args[1], args[2]);
    System.out.println(client.getBearerTokenHeader());
  }

}
