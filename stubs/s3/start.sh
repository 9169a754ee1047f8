#!/usr/bin/env bash
# Sets up and starts the S3 stand-in: the npm package s3rver, serving HTTPS on 127.0.0.5:443 with a
# certificate made here for s3.amazonaws.com, with one bucket. The goals keep the SDK's default
# endpoint; their JVM reaches the stand-in through two settings only, written into stubs/s3/run:
#   -Djdk.net.hosts.file=stubs/s3/run/hosts (s3.amazonaws.com and the bucket's host -> 127.0.0.5)
#   -Djavax.net.ssl.trustStore=stubs/s3/run/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
# s3rver's credentials are S3RVER / S3RVER. Usage: stubs/s3/start.sh BUCKET   (prints s3rver's pid)
set -euo pipefail
cd "$(dirname "$0")"
bucket=${1:?bucket name}
address=127.0.0.5

[ -d node_modules ] || npm ci --no-audit --no-fund --silent
rm -rf run && mkdir -p run/data
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=s3.amazonaws.com" \
    -addext "subjectAltName=DNS:s3.amazonaws.com,DNS:*.s3.amazonaws.com" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias s3 -file run/cert.pem -keystore run/truststore.jks -storepass changeit >/dev/null 2>&1
printf '%s s3.amazonaws.com %s.s3.amazonaws.com\n127.0.0.1 localhost\n' "$address" "$bucket" > run/hosts

node_modules/.bin/s3rver -d run/data -a "$address" -p 443 --key run/key.pem --cert run/cert.pem \
    --configure-bucket "$bucket" > run/s3rver.log 2>&1 &
echo $!
