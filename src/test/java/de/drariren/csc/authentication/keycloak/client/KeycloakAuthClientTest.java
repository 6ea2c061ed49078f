/*
 * Tests drive KeycloakAuthClient through one pipeline: config reads a JSON adapter config from the
 * classpath, a test may alter its text, deployment builds a KeycloakDeployment from it, and claims
 * decodes the returned access token so its fields can be asserted. Configs are altered by plain
 * string replacement, so each resource must contain the exact substrings the tests replace.
 */
package de.drariren.csc.authentication.keycloak.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.authorization.client.util.HttpResponseException;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.representations.AccessToken;
import org.keycloak.util.JsonSerialization;

/** Runs against the real Keycloak that with-keycloak.sh starts with src/test/resources/realm.json. */
class KeycloakAuthClientTest {

  /**
   * Classpath names of the two adapter configs; the JWT one names its keystore as
   * classpath:client.jks, which some tests rewrite.
   */
  private static final String SECRET = "keycloak-secret.json";
  private static final String JWT = "keycloak-jwt.json";

  @Test
  void clientSecretGetsTokenForTheClient() throws Exception {
    var client = new KeycloakAuthClient(deployment(config(SECRET)));
    assertEquals("secret-client", claims(client.getAccessToken()).getIssuedFor());
  }

  @ParameterizedTest
  @ValueSource(strings = { "classpath:", "src/test/resources/" })
  void signedJwtGetsTokenForTheClient(String keystoreLocation) throws Exception {
    // Replacing the prefix with src/test/resources/ turns the classpath lookup into a file path
    // relative to the working directory, so both keystore location forms are covered.
    var client = new KeycloakAuthClient(deployment(config(JWT).replace("classpath:", keystoreLocation)));
    assertEquals("jwt-client", claims(client.getAccessToken()).getIssuedFor());
  }

  @Test
  void passwordGrantGetsTokenForTheUser() throws Exception {
    var client = new KeycloakAuthClient(deployment(config(SECRET)), "alice", "alice-password");
    assertEquals("alice", claims(client.getAccessToken()).getPreferredUsername());
  }

  @Test
  void bearerHeaderCarriesTheCachedToken() throws Exception {
    var client = new KeycloakAuthClient(deployment(config(SECRET)));
    var token = client.getAccessToken();
    // The header must hold the same token fetched just before, so the second call has to reuse the
    // cached token instead of requesting a new one.
    assertEquals("Bearer " + token, client.getBearerTokenHeader());
  }

  @Test
  void expiredTokenIsReplaced() throws Exception {
    // short-client's tokens live two seconds.
    var client = new KeycloakAuthClient(deployment(config(SECRET).replace("\"secret-client\"", "\"short-client\"")));
    var first = client.getAccessToken();
    // Sleeping 3.5 s outlasts the two-second lifespan with margin, so the cached token is expired
    // by the next call.
    Thread.sleep(3500);
    assertNotEquals(first, client.getAccessToken());
  }

  @Test
  void refusals() throws Exception {
    var secret = deployment(config(SECRET));
    // Invalid setups fail in the constructor with IllegalArgumentException: a null deployment, a
    // secret config with its secret removed, a null or empty username or password, and a password
    // grant on the JWT config.
    assertThrows(IllegalArgumentException.class, () -> new KeycloakAuthClient(null));
    assertThrows(IllegalArgumentException.class,
                 () -> new KeycloakAuthClient(deployment(config(SECRET).replace("\"secret\": \"secret-client-secret\"", ""))));
    for (String[] login : new String[][] { { null, "p" }, { "u", null }, { "", "p" }, { "u", "" } }) {
      assertThrows(IllegalArgumentException.class, () -> new KeycloakAuthClient(secret, login[0], login[1]));
    }
    assertThrows(IllegalArgumentException.class, () -> new KeycloakAuthClient(deployment(config(JWT)), "alice", "alice-password"));

    // Wrong credentials pass construction and fail only when a token is requested, with the
    // server's 401.
    var wrongSecret = new KeycloakAuthClient(deployment(config(SECRET).replace("secret-client-secret", "wrong")));
    assertUnauthorized(wrongSecret::getAccessToken);
    assertUnauthorized(new KeycloakAuthClient(secret, "alice", "wrong")::getAccessToken);

    // A keystore that is gone when a token is requested fails with its own cause, not the server's 401.
    Path keystore = Files.write(Files.createTempFile("client", ".jks"), Files.readAllBytes(Path.of("src/test/resources/client.jks")));
    var removedKeystore = new KeycloakAuthClient(deployment(config(JWT).replace("classpath:client.jks", keystore.toString())));
    // The keystore is deleted after construction, which shows it is read when the token is
    // requested.
    Files.delete(keystore);
    assertInstanceOf(FileNotFoundException.class, assertThrows(IllegalStateException.class, removedKeystore::getAccessToken).getCause());
  }

  private static void assertUnauthorized(Executable call) {
    // assertThrows returns the caught exception, so its HTTP status can be checked.
    assertEquals(401, assertThrows(HttpResponseException.class, call).getStatusCode());
  }

  private static String config(String name) throws IOException {
    // A missing resource yields a null stream, which fails with a NullPointerException at
    // readAllBytes.
    try (InputStream inputStream = KeycloakAuthClientTest.class.getClassLoader().getResourceAsStream(name)) {
      return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static KeycloakDeployment deployment(String config) {
    return KeycloakDeploymentBuilder.build(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
  }

  private static AccessToken claims(String token) throws Exception {
    // JWSInput splits the compact token and getContent returns the decoded payload; no signature
    // is checked here.
    return JsonSerialization.readValue(new JWSInput(token).getContent(), AccessToken.class);
  }

}
