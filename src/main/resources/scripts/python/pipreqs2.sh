#!/bin/sh
# Writes requirements.txt in the current folder, listing the packages its python sources import,
# with venv/pipreqs/pipreqs.py (copied there before this runs) on python 2.
exec python2 venv/pipreqs/pipreqs.py .
