#!/usr/bin/env bash
# Test stand-ins (not part of the product): stops the processes stubs/start.sh started, by the
# PIDs it wrote to ${STUBS_TMP:-/tmp/cpx-stubs}/stubs.pids. They are stopped one by one in
# reverse start order (NodeManagers before the ResourceManager: an NM whose RM is gone keeps
# retrying to unregister), each with TERM, then KILL after 20 s.
# A PID is only signalled while its command line still carries -Dstubs.tmp=<that temp dir>.
set -uo pipefail

STUBS_TMP="${STUBS_TMP:-/tmp/cpx-stubs}"
PIDFILE="$STUBS_TMP/stubs.pids"

if [ ! -f "$PIDFILE" ]; then
  echo "[stubs] nothing to stop ($PIDFILE not found)"
  exit 0
fi

ours() { # pid still alive and still one of our processes
  kill -0 "$1" 2> /dev/null || return 1
  [ -r "/proc/$1/cmdline" ] || return 0
  # (grep without -q reads all input, so tr never gets SIGPIPE under pipefail)
  tr '\0' '\n' < "/proc/$1/cmdline" | grep -xF -- "-Dstubs.tmp=$STUBS_TMP" > /dev/null
}

# reverse order of the PID file
entries=$(sed '1!G;h;$!d' "$PIDFILE")
while read -r name pid; do
  [ -n "$pid" ] || continue
  ours "$pid" || continue
  echo "[stubs] stopping $name (pid $pid)"
  kill "$pid" 2> /dev/null
  for _ in $(seq 1 40); do
    ours "$pid" || break
    sleep 0.5
  done
  if ours "$pid"; then
    echo "[stubs] $name (pid $pid) did not stop in 20 s, killing"
    kill -9 "$pid" 2> /dev/null
  fi
done <<< "$entries"

rm -f "$PIDFILE"
echo "[stubs] stopped"
