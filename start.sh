#!/bin/bash
# Starts the workbench on the sample workspace: builds first if the bundle is not built (or BUILD=1),
# lays out $APP_DIR/plugins, writes config.ini, and runs it on $WORKSPACE (default: workspace/).
# Without a DISPLAY it starts its own Xvfb.
set -uo pipefail
cd "$(dirname "$0")"; HERE=$(pwd)
APP_DIR=${APP_DIR:-$HERE/target/app}
WORKSPACE=${WORKSPACE:-$HERE/workspace}
if [ "${BUILD:-0}" = 1 ] || ! ls bundle/target/brilato.simulation.gui-*[0-9T].jar >/dev/null 2>&1; then
  mvn -B -q package -DskipTests || { echo "BUILD FAILED"; exit 1; }
fi
rm -rf "$APP_DIR"; mkdir -p "$APP_DIR/plugins"
cp bundle/target/bundles/*.jar /usr/share/java/swtchart.jar "$APP_DIR/plugins/" || exit 1
cp $(ls bundle/target/brilato.simulation.gui-*.jar | grep -v -- -tests.jar) "$APP_DIR/plugins/"
"$HERE/make-config.sh" "$APP_DIR/plugins" "$APP_DIR/configuration" 2>/dev/null || exit 1
if [ -z "${DISPLAY:-}" ]; then
  Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$APP_DIR/xvfb.display" 2>"$APP_DIR/xvfb.log" &
  XVFB_PID=$!; trap 'kill $XVFB_PID 2>/dev/null' EXIT
  for _ in $(seq 1 100); do [ -s "$APP_DIR/xvfb.display" ] && break; sleep 0.1; done
  export DISPLAY=:$(head -1 "$APP_DIR/xvfb.display"); echo "started Xvfb $DISPLAY"
fi
export GDK_BACKEND=x11
java -Dosgi.framework="file:$(ls "$APP_DIR"/plugins/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$APP_DIR"/plugins/org.eclipse.equinox.launcher-*.jar)" -install "$APP_DIR/" \
  -configuration "file:$APP_DIR/configuration/" -data "$WORKSPACE" \
  -product brilato.simulation.gui.product -clearPersistedState -consoleLog -nl en_US "$@"
