#!/bin/bash
# Starts the backend replacement (stubs/server) on this machine, then the app under Robolectric
# (stubs/launcher) pointed at it, and stops the server afterwards. Arguments go to the launcher.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${PORT:-18080}"
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" localbackend.LocalBackend "$PORT" > target/backend.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
until grep -q listening target/backend.log; do sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false -Duser.timezone=Europe/Rome \
    -Ddriver.api.base="http://127.0.0.1:$PORT/api/providerApi/" \
    -Ddriver.update.manifest="http://127.0.0.1:$PORT/driver/versione.json" \
    -cp "$CP" launcher.AppLauncher "$@"
