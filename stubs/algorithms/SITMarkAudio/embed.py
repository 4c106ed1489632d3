#!/usr/bin/env python3
# Stand-in: example embedder program for the SITMarkAudio algorithm (AlgorithmManager's
# ExeEmbedder). It writes the mark that the SITMarkAudioAnnotation stand-in library reads
# (format: stubs/native/SITMarkAudioAnnotation/SITMarkAudioAnnotation.c): into the lowest bit of
# each sample of 16-bit little-endian mono PCM, blocks of the sync word 0xE25B, the message bits
# and their CRC-16/CCITT (0x1021, start 0xFFFF), back to back.
# usage: embed.py -i COVER -o COVER_WM -m MESSAGE [-n NetMessageLength]
# MESSAGE is hex, NetMessageLength / 4 digits (24 bits: 6 digits, e.g. 01AB3F).
import sys

SYNC = 0xE25B


def block(bits):
    crc = 0xFFFF
    for b in bits:
        top = ((crc >> 15) & 1) ^ b
        crc = (crc << 1) & 0xFFFF
        if top:
            crc ^= 0x1021
    sync = [(SYNC >> (15 - i)) & 1 for i in range(16)]
    return sync + bits + [(crc >> (15 - i)) & 1 for i in range(16)]


def main(args):
    opts = {'-n': '24'}
    while args:
        if len(args) < 2 or args[0] not in ('-i', '-o', '-m', '-n'):
            sys.exit('embed.py: usage: embed.py -i COVER -o COVER_WM -m MESSAGE [-n BITS]')
        opts[args[0]] = args[1]
        args = args[2:]
    length = int(opts['-n'])
    message = opts.get('-m', '')
    try:
        value = int(message, 16)
    except ValueError:
        value = -1
    if length <= 0 or length % 4 or len(message) != length // 4 or value < 0:
        sys.exit('embed.py: the message must be %d hex digits' % (length // 4))
    bits = block([(value >> (length - 1 - i)) & 1 for i in range(length)])
    with open(opts['-i'], 'rb') as f:
        pcm = bytearray(f.read())
    for i in range(0, len(pcm) - 1, 2):
        pcm[i] = (pcm[i] & 0xFE) | bits[(i // 2) % len(bits)]
    with open(opts['-o'], 'wb') as f:
        f.write(pcm)


if __name__ == '__main__':
    main(sys.argv[1:])
