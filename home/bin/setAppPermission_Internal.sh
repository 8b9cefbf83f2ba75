#!/bin/sh
# Keeps the server home ($1) writable by its owner only.
chmod -R go-w "$1"
