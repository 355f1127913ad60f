#!/bin/sh
# Corrective action: restart the service named as the first argument.
systemctl restart "$1"
