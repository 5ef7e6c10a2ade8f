#!/bin/sh
# Starts the PHP service from the jar that `mvn package` builds; the switches are passed on.
exec java -cp "$(dirname "$0")/target/client2-1.0.jar" com.jaldezo.ipay.client2.PHPService "$@"
