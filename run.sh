#!/usr/bin/env bash
# Builds the game, starts the stand-ins from stubs/ on this machine and opens a MIDlet
# (Heart by default, or Heart2) in MicroEmulator's window with a 240x320 screen.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
CP=target/classes:$(cat target/cp.txt)
java -cp target/classes StandIns &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main --resizableDevice 240 320 --appclassloader system "${1:-Heart}"
