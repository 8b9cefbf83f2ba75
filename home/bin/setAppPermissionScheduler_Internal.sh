#!/bin/sh
# The scheduler's run of setAppPermission_Internal.sh.
exec "$(dirname "$0")/setAppPermission_Internal.sh" "$@"
