#!/usr/bin/env python3
"""Stand-in for the maker's support service, which cannot be had.

A small receiver for the tickets the server posts (Ticket.send): it stores the body of each POST,
a zip of log files, in a folder and answers 200.

    python3 stubs/support-receiver.py [port] [folder]     (defaults: 9100, received-tickets)

application.conf's support.url points at http://127.0.0.1:9100/tickets.
"""
import http.server
import os
import sys
import time

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9100
FOLDER = sys.argv[2] if len(sys.argv) > 2 else 'received-tickets'


class Receiver(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        os.makedirs(FOLDER, exist_ok=True)
        name = os.path.join(FOLDER, 'ticket-%d.zip' % time.time_ns())
        with open(name, 'wb') as f:
            f.write(body)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(b'received\n')


http.server.HTTPServer(('127.0.0.1', PORT), Receiver).serve_forever()
