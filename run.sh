#!/bin/bash
# Runs a main class of a built module with its libraries: ./run.sh MODULE CLASS [ARGS...]
# The JVM resolves the project's outside hosts to this machine (stubs/hosts) and trusts the stand-ins' key.
root=$(cd "$(dirname "$0")" && pwd)
module=$1
shift
exec java -Dstubs.dir="$root/stubs" -Djdk.net.hosts.file="$root/stubs/hosts" -Djavax.net.ssl.trustStore="$root/stubs/target/trust.jks" \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "$root/$module/target/classes:$root/$module/target/lib/*" "$@"
