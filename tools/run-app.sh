#!/usr/bin/env bash
# Starts the app in its host, Robolectric, as a user runs it (src/test/java/com/fenberix/app/AppHost.kt):
# prints the visible screen as text after start-up and after each step, and saves screenshots
# under target/screens. Arguments are NAME=VALUE pairs, all optional:
#   component=.BackupActivity  action=...  data=...  extras="key=value;count=int:3"
#   steps="tap=Settings;type=Name=>Front door;back;wait=2000"
#   process=:demo (the host started as the demo's process, DemoAppHost in DemoTest.kt)
set -euo pipefail
cd "$(dirname "$0")/.."
properties=()
host=AppHost
for argument in "$@"; do properties+=("-D$argument"); [[ $argument == process=:demo ]] && host=DemoAppHost; done
mvn -B test -Dtest=$host -Dsurefire.failIfNoSpecifiedTests=false "${properties[@]}" \
  | sed -n '/^== screen /,/^\[INFO\] Tests run/p' | grep -v '^\[INFO\] Tests run'
