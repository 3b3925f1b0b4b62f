#!/usr/bin/env bash
# Brings up the stand-ins that run outside the JVM (run by the build before the tests, and by the start command):
# a local certificate for www.googleapis.com, accounts.google.com and a.rtmp.youtube.com, the trust store and hosts
# file the test JVM is given (target/stubs), the RTMP ingest (nginx-rtmp) and TLS in front of it (stunnel).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
S=$ROOT/target/stubs
RUN=/tmp/streamsailor-nginx
mkdir -p "$S" "$RUN" /tmp/streamsailor-rtmp
chmod 777 /tmp/streamsailor-rtmp   # nginx records as its worker user
exec 9>"$RUN/lock"; flock 9
if [ ! -f "$S/trust.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=StreamSailor stand-in" \
    -addext "subjectAltName=DNS:www.googleapis.com,DNS:accounts.google.com,DNS:a.rtmp.youtube.com" \
    -keyout "$S/key.pem" -out "$S/cert.pem" 2>/dev/null
  openssl pkcs12 -export -in "$S/cert.pem" -inkey "$S/key.pem" -name stand-in -passout pass:changeit -out "$S/keystore.p12"
  keytool -importcert -noprompt -alias stand-in -file "$S/cert.pem" -keystore "$S/trust.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null
  printf '127.0.0.1 localhost www.googleapis.com accounts.google.com\n127.0.0.2 a.rtmp.youtube.com\n' > "$S/hosts"
  rm -f "$RUN/stunnel.conf"   # a running stunnel still holds the old certificate
fi
if ! (echo > /dev/tcp/127.0.0.1/1935) 2>/dev/null; then
  cp "$ROOT/stubs/nginx.conf" "$RUN/nginx.conf"
  nginx -p "$RUN" -c "$RUN/nginx.conf" 9>&-
fi
# A stunnel started for another checkout holds another certificate.
if ! grep -qx "cert = $S/cert.pem" "$RUN/stunnel.conf" 2>/dev/null && [ -f "$RUN/stunnel.pid" ]; then
  kill "$(cat "$RUN/stunnel.pid")" 2>/dev/null || true; sleep 0.5
fi
if ! (echo > /dev/tcp/127.0.0.2/443) 2>/dev/null; then
  { cat "$ROOT/stubs/stunnel.conf"; echo "cert = $S/cert.pem"; echo "key = $S/key.pem"; } > "$RUN/stunnel.conf"
  stunnel4 "$RUN/stunnel.conf" 9>&-
fi
