#!/usr/bin/env bash
# Runs the given command against a real Keycloak 20.0.5 on localhost: fetches the server from Maven
# Central into target/ when it is not there, imports the project's realm, starts the server, waits
# until the realm answers, runs the command and stops the server on exit.
set -euo pipefail
cd "$(dirname "$0")"
VERSION=20.0.5
PORT=8180
KC=target/keycloak-$VERSION
if [ ! -x "$KC/bin/kc.sh" ]; then
  mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:$VERSION:zip -DoutputDirectory=target
  unzip -q -o target/keycloak-quarkus-dist-$VERSION.zip -d target
fi
rm -rf "$KC/data/h2"
mkdir -p "$KC/data/import"
cp src/test/resources/realm.json "$KC/data/import/"
"$KC/bin/kc.sh" start-dev --import-realm --http-port=$PORT > target/keycloak.log 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID 2>/dev/null || true' EXIT
WAITED=0
until curl -sfo /dev/null http://localhost:$PORT/realms/csc/.well-known/uma2-configuration; do
  kill -0 $PID 2>/dev/null || { cat target/keycloak.log; exit 1; }
  [ $((WAITED += 1)) -le 120 ] || { echo "Keycloak did not start" >&2; exit 1; }
  sleep 1
done
"$@"
