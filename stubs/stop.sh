#!/bin/sh
# Stops the stand-in servers that stubs/start.sh started (by their pid files).
OUT="$(cd "$(dirname "$0")" && pwd)/../target/stubs"
for name in panel https; do
  if [ -f "$OUT/$name.pid" ]; then
    kill "$(cat "$OUT/$name.pid")" 2>/dev/null || true
    rm -f "$OUT/$name.pid"
  fi
done
sh "$(dirname "$0")/samba.sh" stop
