#!/bin/bash
# Starts imux for development: the camera stand-ins (HTTP snapshot camera on 127.0.0.1:8081,
# RTSP camera at rtsp://127.0.0.1:8554/cam), then the application in the foreground.
# The stand-ins are stopped when the application stops or on Ctrl-C.
set -e
cd "$(dirname "$0")/.."
bash stubs/install-rtsp-camera.sh
mvn -q -B compile

pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait' EXIT
java -cp target/classes camera.HttpCamera 8081 & pids+=($!)
/usr/bin/python3 stubs/rtsp-camera.py 8554 & pids+=($!)

wait_port() { # pid port: wait until the stand-in answers on the port
	for _ in $(seq 100); do
		kill -0 "$1" 2>/dev/null || { echo "camera stand-in for port $2 exited" >&2; exit 1; }
		(exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return
		sleep 0.1
	done
	echo "nothing answers on port $2" >&2; exit 1
}
wait_port "${pids[0]}" 8081
wait_port "${pids[1]}" 8554

mvn -q -B exec:java
