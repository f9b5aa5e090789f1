#!/usr/bin/env python3
"""Stand-in for the cloud speech service, which can't be had here.

It serves POST /v1/text2speech on 127.0.0.1 at the port given as its argument (0: a free one)
and prints the port it listens on. It reads the JSON that CloudSynthesizer sends and speaks the
text with Debian's espeak-ng, answering 200 with the WAV bytes; 401 for a blank app_key; 400 for
a blank text, a language espeak-ng doesn't know or an audio_encoding other than blank or LINEAR16.
"""
import json
import subprocess
import sys
import tempfile
from http.server import HTTPServer, BaseHTTPRequestHandler


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/v1/text2speech":
            return self.answer(404, b"not found")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, b"invalid JSON")
        if not str(body.get("app_key") or "").strip():
            return self.answer(401, b"missing app_key")
        text = str(body.get("text") or "")
        if not text.strip():
            return self.answer(400, b"blank text")
        if str(body.get("audio_encoding") or "").strip() not in ("", "LINEAR16"):
            return self.answer(400, b"unsupported audio_encoding")
        voice = str(body.get("language_code") or "")
        if str(body.get("gender") or "").upper() == "FEMALE":
            voice += "+f2"
        with tempfile.NamedTemporaryFile(suffix=".wav") as wav:
            spoken = subprocess.run(["espeak-ng", "-v", voice, "-w", wav.name, "--stdin"],
                                    input=text.encode("utf-8"), capture_output=True)
            if spoken.returncode != 0:
                return self.answer(400, b"unknown language_code")
            self.answer(200, wav.read(), "audio/wav")

    def answer(self, code, data, content_type="text/plain"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
