#!/usr/bin/env bash
# Builds the mod with the host stand-in and starts the launcher (net.minecraft.client.main.Main), which reads
# its lines from standard input. Arguments starting with -D go to the JVM (e.g. -Ddorrovio.selftest=true),
# the rest to the launcher (e.g. --world run/world2).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
jvm=()
app=()
for a in "$@"; do
  case "$a" in
    -D*) jvm+=("$a") ;;
    *) app+=("$a") ;;
  esac
done
exec java -Djava.awt.headless=true "${jvm[@]}" -cp "target/classes:$(cat target/classpath.txt)" net.minecraft.client.main.Main "${app[@]}"
