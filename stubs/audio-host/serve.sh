#!/bin/sh
# Stand-in for the app's audio host, which can't be had: a plain local HTTP file server.
# Generates three short placeholder tracks (espeak-ng speaks "Placeholder track N" into a WAV)
# into DIR (default: a new temp dir) and serves them at http://localhost:8765/track1.wav ..
# track3.wav, the URLs in the app's array resources.
# Usage: stubs/audio-host/serve.sh [DIR]     (needs espeak-ng and python3; Ctrl-C stops it)
set -e
dir=${1:-$(mktemp -d)}
mkdir -p "$dir"
for n in 1 2 3; do
    espeak-ng -w "$dir/track$n.wav" "Placeholder track $n"
done
echo "serving $dir at http://localhost:8765/"
cd "$dir"
exec python3 -m http.server 8765 --bind localhost
