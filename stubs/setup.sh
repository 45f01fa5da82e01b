#!/usr/bin/env bash
# Installs the documentation builder stand-in as /opt/builder/bin/idea.sh and, where missing,
# Debian's xvfb, unzip and zip, which the build job runs, with builder/unzip in front of Debian's
# unzip when that refuses the job's `-O UTF-8`. Needs root.
set -euo pipefail
install -D -m 755 "$(dirname "$0")/builder/idea.sh" /opt/builder/bin/idea.sh
missing=()
command -v Xvfb >/dev/null || missing+=(xvfb)
command -v unzip >/dev/null || missing+=(unzip)
command -v zip >/dev/null || missing+=(zip)
if (( ${#missing[@]} )); then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
unzip -O UTF-8 -v >/dev/null 2>&1 || install -m 755 "$(dirname "$0")/builder/unzip" /usr/local/bin/unzip
