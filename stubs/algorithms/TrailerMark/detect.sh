#!/bin/sh
# Stand-in: example watermark detector program for AlgorithmManager's ExeDetector.
# Finds the trailer lines "MARKER:<base64 message>" in the file and writes one line
# "message<TAB>Source=TrailerMark" per trailer, latest first, into the message file.
# usage: detect.sh -i COVER_WM -o MESSAGE_FILE [-t MARKER]
set -e
marker=TRAILERMARK
while [ $# -gt 0 ]; do
  case "$1" in
    -i) in=$2 ;;
    -o) out=$2 ;;
    -t) marker=$2 ;;
    *) echo "detect.sh: unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
[ -f "$in" ] || { echo "detect.sh: file $in not found" >&2; exit 1; }
: > "$out"
grep -aF -- "$marker:" "$in" | tac | while IFS= read -r line; do
  case "$line" in
    "$marker:"*) printf '%s\tSource=TrailerMark\n' "$(printf '%s' "${line#"$marker:"}" | base64 -d)" >> "$out" ;;
  esac
done
