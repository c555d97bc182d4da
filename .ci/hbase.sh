#!/usr/bin/env bash
# Starts (or stops) a standalone HBase for the tests: master, region server and ZooKeeper
# (localhost:2181) in one JVM of its own, data under /tmp/obelisk-hbase.
# The server and its classpath come from Maven Central through .ci/hbase/pom.xml.
# Usage: .ci/hbase.sh start | stop
set -euo pipefail
cd "$(dirname "$0")/hbase"
DIR=/tmp/obelisk-hbase
mkdir -p "$DIR"
case "${1:-start}" in
  start)
    if [ -f "$DIR/pid" ] && kill -0 "$(cat "$DIR/pid")" 2>/dev/null; then echo "HBase already running"; exit 0; fi
    [ -s "$DIR/classpath" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$DIR/classpath"
    : > "$DIR/hbase.log"
    nohup java -Xmx768m -cp "$PWD/conf:$(cat "$DIR/classpath")" \
      --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED \
      --add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED \
      -Dhbase.log.dir="$DIR" org.apache.hadoop.hbase.master.HMaster start >> "$DIR/hbase.log" 2>&1 &
    echo $! > "$DIR/pid"
    for i in $(seq 300); do
      grep -q "Master has completed initialization" "$DIR/hbase.log" && { echo "HBase is up"; exit 0; }
      kill -0 "$(cat "$DIR/pid")" 2>/dev/null || break
      sleep 1
    done
    echo "HBase did not start:"; tail -50 "$DIR/hbase.log"; exit 1 ;;
  stop)
    [ -f "$DIR/pid" ] && kill "$(cat "$DIR/pid")" 2>/dev/null || true
    rm -f "$DIR/pid" ;;
esac
