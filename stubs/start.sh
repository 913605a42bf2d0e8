#!/bin/sh
# Starts the stand-in servers (see stubs/*.py): the Xtream panel on http://panel.example:826/ and
# every HTTPS host on 443. Makes once, under target/stubs/, a CA and a server certificate for the
# HTTPS hosts and the Java trust store target/stubs/truststore.p12 (PKCS12, password "stubpass").
# Run from anywhere; needs root for the low ports. stubs/stop.sh stops them.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
OUT="$STUBS/../target/stubs"
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
HOSTS="config.example names.example names.worker.example sync.example api.themoviedb.org image.tmdb.org updates.example speed.cloudflare.com"

if [ ! -s "$OUT/truststore.p12" ]; then
  SAN=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)DNS:localhost
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Clones stubs CA" \
    -keyout "$OUT/ca.key" -out "$OUT/ca.pem" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=stubs.example" -keyout "$OUT/server.key" -out "$OUT/server.csr" 2>/dev/null
  printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' "$SAN" > "$OUT/server.ext"
  openssl x509 -req -in "$OUT/server.csr" -CA "$OUT/ca.pem" -CAkey "$OUT/ca.key" -CAcreateserial -days 3650 \
    -extfile "$OUT/server.ext" -out "$OUT/server.pem" 2>/dev/null
  rm -f "$OUT/truststore.p12.tmp"
  keytool -importcert -noprompt -alias clones-stubs-ca -file "$OUT/ca.pem" \
    -keystore "$OUT/truststore.p12.tmp" -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
  mv "$OUT/truststore.p12.tmp" "$OUT/truststore.p12"
fi

start() { # name, command...
  name=$1; shift
  if [ -f "$OUT/$name.pid" ] && kill -0 "$(cat "$OUT/$name.pid")" 2>/dev/null; then return; fi
  (cd "$STUBS" && exec python3 -B "$@" >"$OUT/$name.log" 2>&1) &
  echo $! > "$OUT/$name.pid"
}
start panel panel.py 826
start https https_hosts.py "$OUT/server.pem" "$OUT/server.key" 443

# Wait until both answer (up to 15 s).
i=0
until curl -sf -o /dev/null --resolve panel.example:826:127.0.0.1 http://panel.example:826/ &&
      curl -sf -o /dev/null --cacert "$OUT/ca.pem" --resolve updates.example:443:127.0.0.1 https://updates.example/clones-manifest.json; do
  i=$((i + 1))
  if [ $i -ge 150 ]; then echo "stubs did not start; see $OUT/*.log" >&2; exit 1; fi
  sleep 0.1
done
echo "stubs up: panel http://panel.example:826/, https on 443; trust store $OUT/truststore.p12 (stubpass)"
# The SMB shares: Debian's samba, the real server.
sh "$STUBS/samba.sh"
