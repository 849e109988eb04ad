#!/bin/sh
# Stands in for the relay's event CGI: answers faultreport.cgi?<event number> with the lines of
# ../../events.txt ("<event>;<line>") that belong to that event, each ending in CRLF, or with the
# one line the device sends when the event has none (Languages.txtFaultReport[23][1]).
LOG="$(dirname "$0")/../../events.txt"
printf 'Content-Type: text/plain\r\n\r\n'
awk -F';' -v n="$QUERY_STRING" '$1 == n { sub(/^[^;]*;/, ""); printf "%s\r\n", $0; found = 1 }
    END { if (!found) printf "No events for this fault\r\n" }' "$LOG"
