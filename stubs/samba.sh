#!/bin/sh
# Starts Debian's Samba (smbd, the real server) on 127.0.0.1:445 with its own smb.conf and state
# under target/stubs/samba/, for the app's SMB sources (smbj, SMB2/3, port 445):
#   \\127.0.0.1\media    guest share (no user)
#   \\127.0.0.1\library  user share: domain/workgroup HOMENET, user mediauser, password media123
# Both hold small generated media laid out as a library (Movies/, Shows/, Music/, Photos/).
# IPC$ is the non-disk share. Needs root and the samba package. "samba.sh stop" stops it.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$STUBS/../target/stubs/samba"
DIR=$(cd "$STUBS/../target/stubs/samba" && pwd)
CONF="$DIR/smb.conf"
SMB_USER=mediauser SMB_PASS=media123 WORKGROUP=HOMENET

if [ "$1" = stop ]; then
  [ -f "$DIR/smbd.pid.stub" ] && kill "$(cat "$DIR/smbd.pid.stub")" 2>/dev/null || true  # smbd runs in its own process group
  rm -f "$DIR/smbd.pid.stub"
  exit 0
fi
if [ -f "$DIR/smbd.pid.stub" ] && kill -0 "$(cat "$DIR/smbd.pid.stub")" 2>/dev/null; then exit 0; fi

mkdir -p "$DIR/private" "$DIR/lock" "$DIR/state" "$DIR/cache" "$DIR/pid" "$DIR/log" "$DIR/ncalrpc" "$DIR/guest" "$DIR/user"
cat > "$CONF" <<CONF
[global]
  workgroup = $WORKGROUP
  netbios name = STUBNAS
  server role = standalone server
  security = user
  map to guest = Bad User
  guest account = nobody
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = SMB2_02
  passdb backend = tdbsam:$DIR/private/passdb.tdb
  private dir = $DIR/private
  lock directory = $DIR/lock
  state directory = $DIR/state
  cache directory = $DIR/cache
  pid directory = $DIR/pid
  ncalrpc dir = $DIR/ncalrpc
  log file = $DIR/log/%m.log
  usershare path =
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
[media]
  path = $DIR/guest
  guest ok = yes
  read only = yes
[library]
  path = $DIR/user
  valid users = $SMB_USER
  guest ok = no
  read only = yes
CONF

# The library files, made once.
if [ ! -f "$DIR/user/.made" ]; then
  PYTHONPATH="$STUBS" python3 -B - "$DIR/guest" "$DIR/user" <<'PY'
import os, sys, media
files = {
    "Movies/Night Harbor (2020)/Night Harbor (2020).mkv": media.mkv(8, "Night Harbor"),
    "Movies/The Last Orchard (2018)/The Last Orchard (2018).mkv": media.mkv(8, "The Last Orchard"),
    "Shows/Signal Hill/Season 1/Signal Hill S01E01.mkv": media.mkv(5, "Pilot"),
    "Shows/Signal Hill/Season 1/Signal Hill S01E02.mkv": media.mkv(5, "Low Tide"),
    "Shows/Signal Hill/Season 1/Signal Hill S01E03.mkv": media.mkv(5, "The Lighthouse"),
    "Shows/Signal Hill/Season 2/Signal Hill S02E01.mkv": media.mkv(5, "Return"),
    "Shows/Signal Hill/Season 2/Signal Hill S02E02.mkv": media.mkv(5, "Undercurrent"),
    "Music/Tide Lines/01 - Morning Tide.mp3": media.mp3(3),
    "Music/Tide Lines/02 - Harbour Lights.mp3": media.mp3(4),
    "Music/Tide Lines/03 - Low Water.mp3": media.mp3(2),
    "Photos/Holiday 2024/IMG_0001.jpg": media.jpeg(640, 480),
    "Photos/Holiday 2024/IMG_0002.jpg": media.jpeg(480, 640),
    "Photos/Holiday 2024/IMG_0003.jpg": media.jpeg(800, 600),
}
big = {"Movies/Paper Moons (2021)/Paper Moons (2021).mkv": media.mkv(600, "Paper Moons")}  # ~2.5 MB, for positioned reads
for root, extra in ((sys.argv[1], big), (sys.argv[2], {})):
    for rel, data in {**files, **extra}.items():
        p = os.path.join(root, rel)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, "wb") as f:
            f.write(data)
open(os.path.join(sys.argv[2], ".made"), "w").close()
PY
fi
chmod -R a+rX "$DIR/guest" "$DIR/user"

# The share user: a Unix account without login, and its Samba password in the private passdb.
id "$SMB_USER" >/dev/null 2>&1 || useradd -M -N -s /usr/sbin/nologin "$SMB_USER"
printf '%s\n%s\n' "$SMB_PASS" "$SMB_PASS" | smbpasswd -c "$CONF" -s -a "$SMB_USER" >/dev/null

smbd --foreground -s "$CONF" >"$DIR/log/smbd.out" 2>&1 &
echo $! > "$DIR/smbd.pid.stub"
i=0
until python3 -c 'import socket; socket.create_connection(("127.0.0.1", 445), 1)' 2>/dev/null; do
  i=$((i + 1))
  if [ $i -ge 100 ] || ! kill -0 "$(cat "$DIR/smbd.pid.stub")" 2>/dev/null; then
    echo "smbd did not start; see $DIR/log/" >&2; exit 1
  fi
  sleep 0.1
done
echo "samba up on 127.0.0.1:445: //127.0.0.1/media (guest), //127.0.0.1/library ($WORKGROUP\\$SMB_USER / $SMB_PASS)"
