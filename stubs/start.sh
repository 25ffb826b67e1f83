#!/usr/bin/env bash
# Starts the app on this machine: builds, then runs stubs.start.AppStart under Robolectric, which
# starts the stand-in services from stubs/ and SplashActivity, and prints and saves each screen
# reached. Each argument is one step, e.g.:
#   bash stubs/start.sh 'type Email=alice@wmail.example' 'type Password=Alice#2026' 'click Log in'
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile
mvn -B -ntp surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.steps="$(printf '%s\n' "$@")" -Dstart.out="$PWD/target/start" | grep -vE '^\[INFO\]|^$' || true
echo "screenshots: target/start/screen-N.png"
