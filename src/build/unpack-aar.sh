#!/bin/sh
# Unpacks the classes.jar of one AAR ($1) into a classes folder ($2).
set -e
work="$(dirname "$2")/aar/$(basename "$1" .aar)"
mkdir -p "$work" "$2"
unzip -q -o "$1" classes.jar -d "$work"
unzip -q -o "$work/classes.jar" -d "$2"
