#!/bin/sh
# Run after a patch while the central server still accepts the gateway's key: the service, kept
# installed through the update, starts again and regenerates its configuration.
exec "$(dirname "$0")/SecureGatewayServer" start
