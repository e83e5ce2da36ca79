#!/bin/sh
# Stand-in for the sensor on serial port COM5: a pseudo-terminal pair linked in the working
# directory, COM5 for the sketch and "sensor" for the readings, one number a line:
#   echo 128 > sensor
exec socat pty,raw,echo=0,link=COM5 pty,raw,echo=0,link=sensor
