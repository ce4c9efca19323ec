#!/bin/sh
# Unzips the classes.jar of each AAR that maven-dependency-plugin copied into
# target/aar/main (main code) and target/aar/test (tests) into the matching class folder.
set -e
target="$1"
for kind in main test; do
    [ "$kind" = main ] && out="$target/classes" || out="$target/test-classes"
    mkdir -p "$out" "$target/aar/jars"
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        unzip -o -q "$aar" classes.jar -d "$target/aar/jars/$(basename "$aar" .aar)" 2>/dev/null || continue
        unzip -o -q "$target/aar/jars/$(basename "$aar" .aar)/classes.jar" -x 'META-INF/*' -d "$out"
    done
done
