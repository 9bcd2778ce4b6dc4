#!/usr/bin/env bash
# Builds if needed, starts the game server stand-in (stubs/GameServer.java) on a free port, and opens
# the MIDlet in MicroEmulator's window on a JAD whose url points at it.
set -e
cd "$(dirname "$0")"
EMU="${M2_REPO:-$HOME/.m2/repository}/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
if [ ! -f target/JacksOrBetter.jar ] || [ ! -f "$EMU" ] || [ -n "$(find src stubs pom.xml -newer target/JacksOrBetter.jar -print -quit)" ]; then
  mvn -q package -DskipTests
fi
# Without a sound card, the MIDI player plays into a null ALSA output.
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
# The MIDlet keeps the server url in its settings, so the stand-in takes its last port again if it is free,
# and its accounts, kept in target/accounts, with it.
PORT=$(cat target/server.port 2>/dev/null || true)
rm -f target/server.port
java -Djava.awt.headless=true -cp "target/classes:target/test-classes:$EMU" GameServer "${PORT:-0}" /phone1/process target/accounts > target/server.port &
SERVER=$!
trap 'kill $SERVER' EXIT
while [ ! -s target/server.port ]; do sleep 0.2; done
sed "s|^url: .*|url: http://127.0.0.1:$(cat target/server.port)/phone1/process|" target/JacksOrBetter.jad > target/stand-in.jad
java -cp "$EMU" org.microemu.app.Main --resizableDevice 240 320 --propertiesjad target/stand-in.jad -cp target/JacksOrBetter.jar Midlet
