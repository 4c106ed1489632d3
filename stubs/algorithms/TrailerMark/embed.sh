#!/bin/sh
# Stand-in: example watermark embedder program for AlgorithmManager's ExeEmbedder.
# Copies the cover and appends the trailer line "MARKER:<base64 of the message>".
# usage: embed.sh -i COVER -o COVER_WM -m MESSAGE [-t MARKER]
set -e
marker=TRAILERMARK
while [ $# -gt 0 ]; do
  case "$1" in
    -i) in=$2 ;;
    -o) out=$2 ;;
    -m) msg=$2 ;;
    -t) marker=$2 ;;
    *) echo "embed.sh: unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
[ -f "$in" ] || { echo "embed.sh: cover $in not found" >&2; exit 1; }
[ "$in" = "$out" ] || cp "$in" "$out"
printf '\n%s:%s\n' "$marker" "$(printf '%s' "$msg" | base64 -w0)" >> "$out"
