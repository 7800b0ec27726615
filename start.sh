#!/bin/sh
# The app's start: builds it, then runs start.AppStart (src/start/java) under Robolectric, its host
# here. A person's actions come one a line on standard input (see README). BUILD_DIR picks another
# build directory than target/.
set -e
cd "$(dirname "$0")"
B=${BUILD_DIR:-target}
mvn -q test-compile dependency:build-classpath -Dbuild.dir="$(cd "$(dirname "$B")" && pwd)/$(basename "$B")" -Dmdep.includeScope=test -Dmdep.outputFile="$B/start.classpath" </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$B/native" \
  --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "$B/test-classes:$B/classes:$(cat "$B/start.classpath")" start.AppStart
