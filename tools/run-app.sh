#!/usr/bin/env bash
# Starts the app in its host, Robolectric, as a user runs it (src/test/java/com/fenberix/app/AppHost.kt):
# prints the visible screen as text after start-up and after each step, and saves screenshots
# under target/screens. Arguments are NAME=VALUE pairs, all optional:
#   component=.BackupActivity  action=...  data=...  extras="key=value;count=int:3"
#   steps="tap=Settings;type=Name=>Front door;back;wait=2000"
set -euo pipefail
cd "$(dirname "$0")/.."
properties=()
for argument in "$@"; do properties+=("-D$argument"); done
mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false "${properties[@]}" \
  | sed -n '/^== screen /,/^\[INFO\] Tests run/p' | grep -v '^\[INFO\] Tests run'
