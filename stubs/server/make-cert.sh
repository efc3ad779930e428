#!/usr/bin/env bash
# Part of the catalog server stand-in (CatalogServer.java), run by Maven before the tests: a
# self-signed certificate for the catalog's host names (target/catalog-keys.p12, which the server
# uses), a trust store holding it (target/catalog-trust.p12) and a hosts file that maps the names
# to this machine (target/hosts). The tests' JVM takes the last two through surefire's argLine, so
# the app reaches the stand-in at the addresses its code gives.
set -euo pipefail
cd "$(dirname "$0")/../../target"
if [ ! -f catalog-trust.p12 ]; then
  rm -f catalog-keys.p12 catalog.crt
  keytool -genkeypair -alias catalog -keyalg RSA -keysize 2048 -validity 3650 -dname CN=otr-catalog.example \
    -ext SAN=dns:otr-catalog.example,dns:images.example -keystore catalog-keys.p12 -storetype PKCS12 \
    -storepass catalog -keypass catalog 2> /dev/null
  keytool -exportcert -alias catalog -keystore catalog-keys.p12 -storepass catalog -file catalog.crt 2> /dev/null
  keytool -importcert -noprompt -alias catalog -file catalog.crt -keystore catalog-trust.p12 -storetype PKCS12 \
    -storepass catalog 2> /dev/null
fi
echo "127.0.0.1 localhost otr-catalog.example images.example" > hosts
