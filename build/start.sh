#!/usr/bin/env bash
# The README's start: builds, then runs the app under Robolectric as a phone would (test class
# Phone), against the backend's stand-in in stubs/. Commands come on standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath)" be.evdevio.museedesartsanciens.Phone
