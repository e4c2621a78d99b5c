#!/usr/bin/env python3
"""A stand-in for the CANdapter device (a USB-serial CAN bus adapter), not the device itself.

Usage: python3 stubs/candapter.py LINK [FRAMES]

It opens a pseudo-terminal, makes LINK a symbolic link to it and speaks the
adapter's ASCII protocol there: commands end with CR and are printed one a line.
While the channel is open it sends the frames of FRAMES (default sampledata.txt)
onto the port, one every 100 ms, over and over.
"""
import os
import pty
import select
import sys
import time
import tty

VERSION = "V010203"
SERIAL = "N00001665"
FRAME_PERIOD = 0.1


def main():
    link = sys.argv[1]
    frames_path = sys.argv[2] if len(sys.argv) > 2 else "sampledata.txt"
    with open(frames_path) as frames_file:
        frames = [line.strip() for line in frames_file if line.strip()]

    master, slave = pty.openpty()
    tty.setraw(slave)
    os.set_blocking(master, False)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print("CANdapter stand-in on " + link, flush=True)

    channel_open = False
    timestamps = False
    start = time.monotonic()
    next_frame = 0
    next_time = start
    pending = b""

    def send(text):
        try:
            os.write(master, text.encode() + b"\r")
        except BlockingIOError:
            pass  # nobody reads the port: the bus goes on without it

    while True:
        ready, _, _ = select.select([master], [], [], max(0.0, next_time - time.monotonic()))
        if ready:
            try:
                pending += os.read(master, 1024)
            except OSError:
                pass
            while b"\r" in pending:
                command, pending = pending.split(b"\r", 1)
                command = command.decode(errors="replace").strip()
                if not command:
                    continue
                print(command, flush=True)
                if command == "V":
                    send(VERSION)
                elif command == "N":
                    send(SERIAL)
                elif command == "O":
                    channel_open = True
                    send("")
                elif command == "C":
                    channel_open = False
                    send("")
                elif command in ("A0", "A1"):
                    timestamps = command == "A1"
                    send("")
                elif command[0] in "SFMtx":
                    send("")
                else:
                    send("\a")
        if time.monotonic() >= next_time:
            next_time += FRAME_PERIOD
            if channel_open:
                frame = frames[next_frame % len(frames)]
                next_frame += 1
                if timestamps:
                    frame += "%04X" % (int((time.monotonic() - start) * 1000) % 60000)
                send(frame)


if __name__ == "__main__":
    main()
