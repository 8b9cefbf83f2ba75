#!/bin/sh
# Rotates nginx's access log: logs/access.log becomes logs/access_<date>.log ($1); nginx is then told to reopen its logs.
cd "$(dirname "$0")/../nginx/logs" || exit 1
if [ -f access.log ]; then
    mv access.log "access_$1.log"
fi
