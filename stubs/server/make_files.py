#!/usr/bin/env python3
# Stand-in for the aircraft's server: makes the binary data files it serves (solid-colour PNG
# placeholders, short WAV tones, small PDF books, a tiny video file) into stubs/server/data.
# Run once from the project root: python3 stubs/server/make_files.py
import math, os, struct, zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def write(path, data):
    path = os.path.join(DATA, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def wav(freq, seconds=1.0, rate=8000):
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(int(rate * seconds)))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples)


def pdf(title):
    text = "BT /F1 24 Tf 72 720 Td (%s) Tj ET" % title
    objects = [b"<< /Type /Catalog /Pages 2 0 R >>",
               b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
               b"/Resources << /Font << /F1 5 0 R >> >> >>",
               b"<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text.encode()),
               b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out = b"%PDF-1.4\n"
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n%s\nendobj\n" % (number, body)
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return out


def mp4():
    ftyp = b"ftyp" + b"isom" + struct.pack(">I", 512) + b"isomiso2mp41"
    free = b"free" + b"stand-in video"
    return struct.pack(">I", len(ftyp) + 4) + ftyp + struct.pack(">I", len(free) + 4) + free


if __name__ == "__main__":
    for name, rgb in {"red": (176, 48, 48), "green": (48, 140, 72), "blue": (40, 80, 170),
                      "orange": (220, 130, 30), "purple": (110, 60, 150), "teal": (30, 130, 130),
                      "grey": (120, 120, 120)}.items():
        write("images/%s.png" % name, png(200, 300, rgb))
    write("branding-files/branding/background.png", png(360, 640, (16, 32, 64)))
    write("branding-files/branding/icon.png", png(48, 48, (255, 255, 255)))
    for index, rgb in enumerate([(60, 110, 180), (180, 110, 60), (90, 160, 90)], 1):
        write("branding-files/widgets/slide%d.png" % index, png(640, 360, rgb))
    write("branding-files/widgets/link.png", png(640, 200, (200, 60, 90)))
    write("branding-files/widgets/popup.png", png(640, 480, (230, 230, 230)))
    write("branding-files/splash/splash.png", png(360, 640, (10, 40, 90)))
    for index, freq in enumerate([440, 550, 660], 1):
        write("files/track%d.wav" % index, wav(freq))
    write("files/book1.pdf", pdf("Cloud Atlas of the North"))
    write("files/book2.pdf", pdf("A Short Guide to Airports"))
    write("files/sample.mp4", mp4())
