#!/usr/bin/env bash
# Starts the app on this machine: builds, then runs stubs.start.AppStart under Robolectric, which
# starts the stand-in services from stubs/ and SplashActivity, and prints and saves each screen
# reached. Each argument is one step, e.g.:
#   bash stubs/start.sh 'type company email=alice@mail.wmail.example' 'type your password=Alice@2024' 'click Sign in'
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile
mvn -B -ntp surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.steps="$(printf '%s\n' "$@")" -Dstart.out="$PWD/target/start" | grep -vE '^\[INFO\]|^$' || true
echo "screenshots: target/start/screen-N.png"
