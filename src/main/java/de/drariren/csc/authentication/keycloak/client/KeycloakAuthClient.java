/*
 * Fetches and caches OAuth access tokens from a Keycloak server for one configured client. The
 * constructors pick how the AuthzClient authenticates from the deployment's resource credentials:
 * a client secret, a signed JWT assertion, or a username/password grant backed by a secret. Every
 * public token method goes through retrieveToken, which asks the server for a new token only when
 * none is cached or the cached one has expired. With JWT client authentication, each token request
 * builds a fresh assertion, signed with a private key loaded from the keystore described in the
 * "jwt" credentials map.
 */
package de.drariren.csc.authentication.keycloak.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.authorization.client.AuthzClient;
import org.keycloak.authorization.client.ClientAuthenticator;
import org.keycloak.authorization.client.Configuration;
import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.util.JsonSerialization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeycloakAuthClient {

  private static final Logger LOG = LoggerFactory.getLogger(KeycloakAuthClient.class);

  /**
   * Decoded payload of the cached access token, read only for its expiry check.
   */
  private JsonWebToken jwt;

  private String accessToken;
  private String tokenType;

  private AuthzClient authzClient;

  private KeycloakDeployment keycloakDeployment;

  private String username;
  private String password;

  /**
   * Chooses the grant in obtainAccessToken and is set only by the username/password constructor.
   */
  private boolean resourceOwnerPassword = false;

  public KeycloakAuthClient(KeycloakDeployment keycloakDeployment) {
    this.keycloakDeployment = keycloakDeployment;
    // "jwt" is checked before "secret", so when both keys are present JWT assertion authentication
    // wins. A null deployment, or one with neither key, ends in the IllegalArgumentException
    // below.
    if (keycloakDeployment != null && keycloakDeployment.getResourceCredentials().containsKey("jwt")) {
      // The authenticator is handed to the AuthzClient, which invokes it when it authenticates the
      // client on a token request.
      authzClient = AuthzClient.create(new Configuration(keycloakDeployment.getAuthServerBaseUrl(),
                                                         keycloakDeployment.getRealm(),
                                                         keycloakDeployment.getResourceName(),
                                                         keycloakDeployment.getResourceCredentials(),
                                                         keycloakDeployment.getClient()),
                                       getJwtClientAuthenticator());
    }
    else if (keycloakDeployment != null && keycloakDeployment.getResourceCredentials().containsKey("secret")) {
      authzClient = AuthzClient.create(new Configuration(keycloakDeployment.getAuthServerBaseUrl(),
                                                         keycloakDeployment.getRealm(),
                                                         keycloakDeployment.getResourceName(),
                                                         keycloakDeployment.getResourceCredentials(),
                                                         keycloakDeployment.getClient()));
    }
    else {
      throw new IllegalArgumentException("Resource Credentials missing !");
    }
  }

  public KeycloakAuthClient(KeycloakDeployment keycloakDeployment, String username, String password) {
    this.keycloakDeployment = keycloakDeployment;
    this.username = username;
    this.password = password;
    this.resourceOwnerPassword = true;
    // Fields are assigned before this check, but a failed check throws, so no usable instance
    // escapes.
    if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
      throw new IllegalArgumentException("username and password missing !");
    }
    // Only secret credentials are accepted here; a deployment with just a "jwt" entry is rejected
    // even though the other constructor supports it.
    if (keycloakDeployment != null && keycloakDeployment.getResourceCredentials().containsKey("secret")) {
      authzClient = AuthzClient.create(new Configuration(keycloakDeployment.getAuthServerBaseUrl(),
                                                         keycloakDeployment.getRealm(),
                                                         keycloakDeployment.getResourceName(),
                                                         keycloakDeployment.getResourceCredentials(),
                                                         keycloakDeployment.getClient()));
    }
    else {
      throw new IllegalArgumentException("Only Resource Credentials Secret is allowed !");
    }
  }

  public synchronized String getBearerTokenHeader() throws IOException, JWSInputException {
    retrieveToken();
    // Joins the type returned by the server with the token, e.g. type "Bearer" and token "abc"
    // give "Bearer abc".
    return tokenType + " " + accessToken;
  }

  public synchronized void retrieveToken() throws IOException, JWSInputException {
    // Cached fields are reused until the decoded exp claim lies in the past; a null accessToken or
    // jwt means nothing has been fetched yet.
    if (accessToken == null || jwt == null || jwt.isExpired()) {
      LOG.debug("Fetching new access token from the authorization server");
      AccessTokenResponse response = obtainAccessToken();
      accessToken = response.getToken();
      tokenType = response.getTokenType();
      // The token is split and decoded only to read its claims; the client uses it as an opaque
      // string otherwise.
      JWSInput jwsInput = new JWSInput(accessToken);
      jwt = JsonSerialization.readValue(jwsInput.getContent(), JsonWebToken.class);

      // exp is in epoch seconds, hence ofEpochSecond for the log output.
      LOG.debug("Got new access token (expires at: {})", Instant.ofEpochSecond(jwt.getExp()));
    }
  }

  private AccessTokenResponse obtainAccessToken() {
    if (!resourceOwnerPassword) {
      return authzClient.obtainAccessToken();
    }
    else {
      return authzClient.obtainAccessToken(username, password);
    }
  }

  public synchronized String getAccessToken() throws IOException, JWSInputException {
    retrieveToken();
    return accessToken;
  }

  private ClientAuthenticator getJwtClientAuthenticator() {

    // Each invocation signs a new assertion, so every token request carries its own id and issue
    // time.
    return (requestParams, requestHeaders) -> {
      var signedRequestToken = getSignedRequestToken();
      // The fixed type value tells the server that client_assertion holds a signed JWT instead of
      // a secret.
      requestParams.put("client_assertion_type", Collections.singletonList("urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
      requestParams.put("client_assertion", Collections.singletonList(signedRequestToken));
    };

  }

  /**
   * The keystore is read again for every signature. Checked failures are rethrown as
   * IllegalStateException, so they surface from the token request as an unchecked exception.
   */
  private String getSignedRequestToken() {
    try {
      var signatureKey = loadSignatureKey();
      KeyWrapper keyWrapper = new KeyWrapper();
      keyWrapper.setPrivateKey(signatureKey);
      keyWrapper.setAlgorithm(getAlgorithm());
      return new JWSBuilder()
                             .jsonContent(getJwt())
                             .sign(new AsymmetricSignatureSignerContext(keyWrapper));
    }
    catch (GeneralSecurityException | IOException e) {
      LOG.error("Could not sign JSON web token", e);
      throw new IllegalStateException("Could not sign JSON web token", e);
    }
  }

  private JsonWebToken getJwt() {
    // With base URL B and realm "demo" the audience is "B/realms/demo".
    var audience = String.format("%s/realms/%s", keycloakDeployment.getAuthServerBaseUrl(), keycloakDeployment.getRealm());
    // Issuer and subject are both the client id, the random UUID becomes the token id, and
    // issuedNow stamps the current time.
    return new JsonWebToken()
                             .id(UUID.randomUUID().toString())
                             .issuer(keycloakDeployment.getResourceName())
                             .subject(keycloakDeployment.getResourceName())
                             .audience(audience)
                             .issuedNow();
  }

  private Map<String, String> getJWTMap() {
    // Unchecked cast of the raw credentials entry; returns null when the deployment has no "jwt"
    // key.
    return (Map<String, String>) keycloakDeployment.getResourceCredentials().get("jwt");
  }

  private String getAlgorithm() {
    Map<String, String> jwtMap = getJWTMap();

    // Starting from the empty string lets a missing map or missing "algorithm" entry fall through
    // to the default branch.
    String algoDeploy = "";
    if (jwtMap != null) {
      if (jwtMap.get("algorithm") != null) {
        algoDeploy = jwtMap.get("algorithm");
      }
    }

    String algorithm;
    // Only the twelve exact spellings listed pass through; anything else, including "rs256" in
    // lower case, becomes RS256.
    switch (algoDeploy) {
      case "RS256":
        algorithm = "RS256";
        break;
      case "RS384":
        algorithm = "RS384";
        break;
      case "RS512":
        algorithm = "RS512";
        break;
      case "HS256":
        algorithm = "HS256";
        break;
      case "HS384":
        algorithm = "HS384";
        break;
      case "HS512":
        algorithm = "HS512";
        break;
      case "ES256":
        algorithm = "ES256";
        break;
      case "ES384":
        algorithm = "ES384";
        break;
      case "ES512":
        algorithm = "ES512";
        break;
      case "PS256":
        algorithm = "PS256";
        break;
      case "PS384":
        algorithm = "PS384";
        break;
      case "PS512":
        algorithm = "PS512";
        break;
      default:
        algorithm = "RS256";
    }
    return algorithm;
  }

  /**
   * Reached only on the JWT path, where the constructor has seen a "jwt" entry; the keystore path
   * and password entries are dereferenced without null checks.
   */
  private PrivateKey loadSignatureKey() throws GeneralSecurityException, IOException {
    Map<String, String> jwtMap = getJWTMap();
    var keystorePath = jwtMap.get("client-keystore-file");
    var keystorePassword = jwtMap.get("client-keystore-password");
    var alias = jwtMap.get("client-key-alias");
    var keystoreType = jwtMap.get("client-keystore-type");

    // A missing alias defaults to the client id, and a missing store type defaults to JKS.
    if (alias == null || alias.isEmpty()) {
      alias = keycloakDeployment.getResourceName();
    }
    if (keystoreType == null || keystoreType.isEmpty()) {
      keystoreType = "JKS";
    }
    KeyStore keyStore = KeyStore.getInstance(keystoreType);
    // A "classpath:" prefix is stripped and the rest is loaded through the class loader, e.g.
    // "classpath:keys/client.jks" reads "keys/client.jks"; any other value is opened as a file
    // path.
    boolean isClasspath = keystorePath.startsWith("classpath:");
    if (isClasspath) {
      try (InputStream is = KeycloakAuthClient.class.getClassLoader()
                                                    .getResourceAsStream(keystorePath.replaceFirst("^classpath:", ""))) {
        keyStore.load(is, keystorePassword.toCharArray());
      }

    }
    else {
      try (InputStream inputStream = new FileInputStream(keystorePath)) {
        keyStore.load(inputStream, keystorePassword.toCharArray());
      }

    }

    // The keystore password also unlocks the key entry, and the cast assumes the alias names a
    // private key.
    return (PrivateKey) keyStore.getKey(alias, keystorePassword.toCharArray());
  }

}
