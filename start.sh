#!/usr/bin/env bash
# Starts the game-server stand-in on 127.0.0.1:8080 and the game in MicroEmulator, under Xvfb when
# there is no display. Arguments are handed to java before the class path, e.g. -Dgame.proxy=...
set -e
cd "$(dirname "$0")"
[ -d target/lib ] || mvn -B -q package -DskipTests
java stubs/GameServer.java 8080 stubs/world &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null; do sleep 0.2; done
game=(java -Dgame.server=http://127.0.0.1:8080/game -Dgame.pay=http://127.0.0.1:8080/cm/gamevalid "$@"
      -cp "target/classes:target/lib/*" org.microemu.app.Main MainMidlet)
if [ -n "$DISPLAY" ]; then "${game[@]}"; else xvfb-run -a "${game[@]}"; fi
