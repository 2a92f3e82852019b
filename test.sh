#!/bin/sh
# Runs the tests. The first Maven run fetches what the build and the test run need; the second runs
# every test offline in a network namespace of its own (loopback plus a veth pair), so that nothing a
# test sends, multicast included, leaves this machine.
set -e
cd "$(dirname "$0")"
mvn -q -B test -Dtest=DataSaveUtilsTest -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n sh -c 'ip link set lo up && ip link add t0 type veth peer name t1 && ip addr add 10.203.0.1/24 dev t0 && ip link set t0 up && ip link set t1 up && mvn -o -q -B test'
