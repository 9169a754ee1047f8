#!/usr/bin/env bash
# Sets up and starts the WebDAV folder of Mule distributions that the automation goal of 009_ci
# lists at https://repository.example/private/mules/: server.js (npm webdav-server) over HTTPS on
# 127.0.0.6:443, holding a few empty distribution zips, with a certificate made here. The goal's
# JVM reaches it through settings only, written into stubs/webdav/run:
#   -Djdk.net.hosts.file=stubs/webdav/run/hosts (repository.example -> 127.0.0.6)
#   -Djavax.net.ssl.trustStore=stubs/webdav/run/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
# Usage: stubs/webdav/distributions.sh USER PASSWORD   (the Jenkins config's user and password;
# prints the server's pid)
set -euo pipefail
cd "$(dirname "$0")"
user=${1:?user} password=${2:?password}
address=127.0.0.6

[ -d node_modules ] || npm ci --no-audit --no-fund --silent
rm -rf run && mkdir -p run/root/private/mules
for zip in mule-ee-distribution-standalone-3.5.0 mule-ee-distribution-standalone-3.6.2 mule-ee-distribution-standalone-3.7.0 \
           mule-standalone-3.7.0 mule-ee-distribution-standalone-4.1.0; do
    printf 'PK\005\006\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0' > "run/root/private/mules/$zip.zip"
done
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=repository.example" \
    -addext "subjectAltName=DNS:repository.example" -keyout run/key.pem -out run/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias distributions -file run/cert.pem -keystore run/truststore.jks -storepass changeit >/dev/null 2>&1
printf '%s repository.example\n127.0.0.1 localhost\n' "$address" > run/hosts

node server.js "$address:443" run/root "$user" "$password" run/cert.pem run/key.pem > run/server.log 2>&1 &
echo $!
