#!/usr/bin/env bash
# Runs the example app under Robolectric; its SDK uploads to the collector stand-in on port 8765.
set -euo pipefail
APP="$(cd "$(dirname "$0")" && pwd)"
ROOT="$APP/../.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
(cd "$ROOT" && mvn -B -q install -DskipTests)
LOG="$(mktemp)"
java "$ROOT/stubs/collector/Collector.java" 8765 > "$LOG" 2>&1 &
trap "kill $! 2>/dev/null || true" EXIT
for _ in $(seq 100); do grep -q listening "$LOG" && break; sleep 0.2; done
status=0
mvn -B -q -f "$APP/pom.xml" test || status=$?
echo "== collector output"
cat "$LOG"
exit $status
