#!/bin/bash
# Makes the https key of the outside-service stand-ins (target/stubs.jks) and a trust store with its
# certificate (target/trust.jks), once; the build runs it. Password: changeit.
set -e
cd "$(dirname "$0")"
mkdir -p target
[ -f target/trust.jks ] && exit 0
rm -f target/stubs.jks target/stubs.cer
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' hosts)
keytool -genkeypair -keystore target/stubs.jks -storepass changeit -keypass changeit -alias stubs \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" -ext "san=${san%,}" >/dev/null 2>&1
keytool -exportcert -keystore target/stubs.jks -storepass changeit -alias stubs -file target/stubs.cer >/dev/null 2>&1
keytool -importcert -noprompt -keystore target/trust.jks -storepass changeit -alias stubs -file target/stubs.cer >/dev/null 2>&1
