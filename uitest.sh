#!/bin/bash
# Runs the JUnit 5 tests of the fragment brilato.simulation.gui.tests (bundle/src/test/java) INSIDE the real
# e4 workbench: build, lay out bundle/target/uitest/plugins (app bundles + test fragment + JUnit bundles),
# config.ini, a copy of workspace/ as the instance location, Xvfb only if DISPLAY is unset,
# launch -application brilato.simulation.gui.uitest, exit with its code.
#   ./uitest.sh                  mvn package, then run
#   SKIP_BUILD=1 ./uitest.sh     run only (used by `mvn verify`, see bundle/pom.xml)
#   UITEST_INCLUDE=regex         test classes whose name matches (default: Test*, *Test, *Tests, *TestCase)
#   UITEST_TIMEOUT=seconds       kill the launch after this (default 300)
# JUnit XML report: bundle/target/uitest/reports/TEST-junit-jupiter.xml
# Exit: 0 all passed | 1 test failures | 2 no tests found | 3 runner did not finish | 124 timeout | other: launch error
set -uo pipefail
cd "$(dirname "$0")"; HERE=$(pwd)
if [ "${SKIP_BUILD:-0}" != 1 ]; then
  mvn -B -q package ${MVN_ARGS:-} > "$HERE/build.log" 2>&1 || { cat "$HERE/build.log"; echo "BUILD FAILED"; exit 1; }
fi
B=$HERE/bundle/target
OUT=$B/uitest
ls "$B"/brilato.simulation.gui-*-tests.jar >/dev/null 2>&1 || { echo "uitest: no test fragment jar in $B (built with -Dmaven.test.skip?)"; exit 2; }
rm -rf "$OUT"; mkdir -p "$OUT/plugins"
cp "$B"/bundles/*.jar "$B"/brilato.simulation.gui-*.jar "$B"/test-bundles/*.jar /usr/share/java/swtchart.jar "$OUT/plugins/" || exit 1
cp -r "$HERE/workspace" "$OUT/workspace" || exit 1
./make-config.sh "$OUT/plugins" "$OUT/configuration" 2>/dev/null || exit 1
OSGI_JAR=$(ls "$OUT"/plugins/org.eclipse.osgi-*.jar)
LAUNCHER_JAR=$(ls "$OUT"/plugins/org.eclipse.equinox.launcher-*.jar)

XVFB_PID=
cleanup() { if [ -n "$XVFB_PID" ]; then kill "$XVFB_PID" 2>/dev/null; wait "$XVFB_PID" 2>/dev/null; fi; }
trap cleanup EXIT
if [ -z "${DISPLAY:-}" ]; then
  # -displayfd: Xvfb picks a free display number and writes it when it is ready to accept clients
  Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp 3>"$OUT/xvfb.display" 2>"$OUT/xvfb.log" &
  XVFB_PID=$!
  for _ in $(seq 1 100); do [ -s "$OUT/xvfb.display" ] && break; sleep 0.1; done
  [ -s "$OUT/xvfb.display" ] || { echo "Xvfb did not start:"; cat "$OUT/xvfb.log"; exit 1; }
  export DISPLAY=:$(head -1 "$OUT/xvfb.display")
  echo "started Xvfb $DISPLAY (pid $XVFB_PID)"
fi
export GDK_BACKEND=x11

T0=$(date +%s.%N)
timeout --kill-after=15 "${UITEST_TIMEOUT:-300}" \
  java -Dosgi.framework="file:$OSGI_JAR" -Duitest.reportsDir="$OUT/reports" ${UITEST_INCLUDE:+-Duitest.include="$UITEST_INCLUDE"} \
  -jar "$LAUNCHER_JAR" -install "$OUT/" -configuration "file:$OUT/configuration/" -data "$OUT/workspace" \
  -product brilato.simulation.gui.product -application brilato.simulation.gui.uitest \
  -clearPersistedState -consoleLog -nl en_US 2>&1 | tee "$OUT/console.log"
rc=${PIPESTATUS[0]}
echo "uitest: java exit code $rc after $(echo "$(date +%s.%N) - $T0" | bc) s (console: $OUT/console.log)"
grep -q '^Tests: [0-9]* passed, [0-9]* failed$' "$OUT/console.log" || echo "uitest: NO SUMMARY LINE"
if [ "$rc" != 0 ] && [ -f "$OUT/workspace/.metadata/.log" ]; then echo "--- $OUT/workspace/.metadata/.log"; cat "$OUT/workspace/.metadata/.log"; fi
exit "$rc"
