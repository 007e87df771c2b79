#!/bin/sh
# Writes requirements.txt in the folder given as $1, listing the packages its python sources
# import, with the pipreqs module of python 3.
exec python3 -m pipreqs.pipreqs --force "$1"
