#!/usr/bin/env bash
# Builds the vCenter/ESXi stand-in into stubs/vsphere/bin (not committed): the schema of what
# vijava 5.1 parses (Schema.java over the project's vijava jar) and the Go binary vsphere-standin.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p bin
(cd ../.. && mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile=stubs/vsphere/bin/classpath.txt)
java -cp "$(cat bin/classpath.txt)" Schema.java bin/vijava-schema.txt
export GOCACHE="${GOCACHE:-${HOME:-/tmp}/.cache/go-build}"
GO111MODULE=off GOPATH=/usr/share/gocode go build -o bin/vsphere-standin .
