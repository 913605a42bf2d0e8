"""Stand-in media for the stubs: builds small but valid files in memory (no tools needed).
Silent MPEG-1 Layer III audio as .mp3, wrapped in MPEG-TS and in Matroska, a grey JPEG,
a solid-colour PNG and a small zip that stands in for the update APK."""
import io, struct, zipfile, zlib

# MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104-byte frames of 1152 samples; all-zero side
# info and main data decode as silence.
MP3_FRAME = b"\xff\xfb\x10\xc4" + bytes(100)
FRAME_MS = 1152 * 1000 / 44100


def mp3(seconds=1.0):
    return MP3_FRAME * max(1, int(seconds * 1000 / FRAME_MS))


def _crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc


def _section(table_id, ext_id, body):
    head = bytes([table_id]) + struct.pack(">H", 0xB000 | (len(body) + 9)) + struct.pack(">H", ext_id) + b"\xc1\x00\x00"
    sec = head + body
    return sec + struct.pack(">I", _crc32_mpeg(sec))


def _packets(pid, payload, cc, psi=False):
    out = []
    first = True
    if psi:
        payload = b"\x00" + payload
    while payload or first:
        room = 184
        chunk, payload = payload[:room], payload[room:]
        hdr = struct.pack(">BHB", 0x47, (0x4000 if first else 0) | pid, 0x10 | (cc[pid] & 15))
        cc[pid] += 1
        if len(chunk) < 184:
            if psi:
                chunk = chunk + b"\xff" * (184 - len(chunk))
            else:  # adaptation field stuffing
                hdr = hdr[:3] + bytes([0x30 | (hdr[3] & 15)])
                n = 184 - len(chunk) - 1
                chunk = bytes([n]) + ((b"\x00" + b"\xff" * (n - 1)) if n else b"") + chunk
        out.append(hdr + chunk)
        first = False
    return b"".join(out)


def ts(seconds=2.0, start_pts=0):
    """MPEG-TS with PAT, PMT and one MPEG audio stream (PID 0x101) carrying silent frames."""
    cc = {0: 0, 0x1000: 0, 0x101: 0}
    pat = _section(0x00, 1, struct.pack(">HH", 1, 0xE000 | 0x1000))
    pmt = _section(0x02, 1, struct.pack(">HH", 0xE000 | 0x101, 0xF000) + struct.pack(">BHH", 0x03, 0xE000 | 0x101, 0xF000))
    out = [_packets(0, pat, cc, True), _packets(0x1000, pmt, cc, True)]
    frames = max(1, int(seconds * 1000 / FRAME_MS))
    for i in range(0, frames, 8):
        pts = start_pts + int(i * FRAME_MS * 90)
        p = ((pts >> 29) & 0x0E) | 0x21, (pts >> 15) & 0xFFFF | 1, ((pts & 0x7FFF) << 1) | 1
        data = MP3_FRAME * min(8, frames - i)
        pes = b"\x00\x00\x01\xc0" + struct.pack(">H", len(data) + 8) + b"\x80\x80\x05" + struct.pack(">BHH", *p) + data
        out.append(_packets(0x101, pes, cc))
    return b"".join(out)


def _ebml(eid, data):
    if isinstance(data, int):
        data = data.to_bytes(max(1, (data.bit_length() + 7) // 8), "big")
    elif isinstance(data, float):
        data = struct.pack(">d", data)
    elif isinstance(data, str):
        data = data.encode()
    return eid + b"\x01" + len(data).to_bytes(7, "big") + data


def mkv(seconds=2.0, title="Stand-in"):
    """Matroska with one A_MPEG/L3 track of silent frames."""
    frames = max(1, int(seconds * 1000 / FRAME_MS))
    head = _ebml(b"\x1a\x45\xdf\xa3", b"".join([
        _ebml(b"\x42\x86", 1), _ebml(b"\x42\xf7", 1), _ebml(b"\x42\xf2", 4), _ebml(b"\x42\xf3", 8),
        _ebml(b"\x42\x82", "matroska"), _ebml(b"\x42\x87", 4), _ebml(b"\x42\x85", 2)]))
    info = _ebml(b"\x15\x49\xa9\x66", _ebml(b"\x2a\xd7\xb1", 1000000) + _ebml(b"\x7b\xa9", title)
                 + _ebml(b"\x4d\x80", "stubs/media.py") + _ebml(b"\x57\x41", "stubs/media.py")
                 + _ebml(b"\x44\x89", float(frames * FRAME_MS)))
    track = _ebml(b"\xae", _ebml(b"\xd7", 1) + _ebml(b"\x73\xc5", 1) + _ebml(b"\x83", 2)
                  + _ebml(b"\x86", "A_MPEG/L3") + _ebml(b"\xe1", _ebml(b"\xb5", 44100.0) + _ebml(b"\x9f", 1)))
    clusters = []
    for c in range(0, frames, 300):  # one cluster per ~7.8 s keeps block timecodes in int16
        t0 = int(c * FRAME_MS)
        blocks = [_ebml(b"\xa3", b"\x81" + struct.pack(">hB", int(i * FRAME_MS) - t0, 0x80) + MP3_FRAME)
                  for i in range(c, min(frames, c + 300))]
        clusters.append(_ebml(b"\x1f\x43\xb6\x75", _ebml(b"\xe7", t0) + b"".join(blocks)))
    return head + _ebml(b"\x18\x53\x80\x67", info + _ebml(b"\x16\x54\xae\x6b", track) + b"".join(clusters))


def jpeg(w=64, h=48):
    """Baseline greyscale JPEG, mid grey: every 8x8 block is DC diff 0 + EOB (two 1-bit codes)."""
    w, h = (w + 7) // 8 * 8, (h + 7) // 8 * 8
    blocks = (w // 8) * (h // 8)
    bits = "00" * blocks
    bits += "1" * (-len(bits) % 8)
    scan = bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8)).replace(b"\xff", b"\xff\x00")
    seg = lambda m, d: b"\xff" + bytes([m]) + struct.pack(">H", len(d) + 2) + d
    return (b"\xff\xd8" + seg(0xE0, b"JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00")
            + seg(0xDB, b"\x00" + b"\x01" * 64)
            + seg(0xC0, b"\x08" + struct.pack(">HH", h, w) + b"\x01\x01\x11\x00")
            + seg(0xC4, b"\x00" + b"\x01" + bytes(15) + b"\x00")
            + seg(0xC4, b"\x10" + b"\x01" + bytes(15) + b"\x00")
            + seg(0xDA, b"\x01\x01\x00\x00\x3f\x00") + scan + b"\xff\xd9")


def png(w=92, h=138, rgb=(40, 60, 90)):
    """Solid-colour RGB PNG."""
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def apk(version_name, version_code):
    """A small zip laid out like an APK; it only has to download and hash, never install."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name in ("AndroidManifest.xml", "classes.dex", "META-INF/MANIFEST.MF"):
            info = zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0))  # fixed dates: same bytes every start
            z.writestr(info, f"stand-in {name} for com.quaberio.app {version_name} ({version_code})\n")
    return buf.getvalue()

