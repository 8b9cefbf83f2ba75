#!/bin/sh
# Compresses the rotated access logs into logs_backup/<name>/ ($1 is <year>_<month>_part_<01|02>).
cd "$(dirname "$0")/.." || exit 1
mkdir -p "logs_backup/$1"
for LOG in nginx/logs/access_*.log; do
    if [ -f "$LOG" ]; then
        gzip -c "$LOG" > "logs_backup/$1/$(basename "$LOG").gz" && rm "$LOG"
    fi
done
