#!/bin/sh
# Builds the robot and starts battles/mue.battle in Debian's Robocode (package robocode):
# headless, printing the results, or with --window in Robocode's window.
set -e
cd "$(dirname "$0")"
mvn -B -q compile
home="$PWD/target/robocode"
rm -rf "$home/robots" && mkdir -p "$home/robots"
cp -r /usr/share/games/robocode/robots/sample target/classes/mue "$home/robots"
if [ "$1" = "--window" ]; then
    display=""
else
    display="-nodisplay -results $home/results.txt"
fi
java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
    -DWORKINGDIRECTORY="$home" \
    -DROBOTPATH="$home/robots" -cp /usr/share/java/robocode.jar robocode.Robocode \
    -battle "$PWD/battles/mue.battle" $display
[ "$1" = "--window" ] || cat "$home/results.txt"
