#!/usr/bin/env bash
# Device stand-in: a card reader holding a card. Starts Debian's pcscd with the vsmartcard-vpcd reader
# driver, and vicc (python3-virtualsmartcard) as the card in the first reader, so that javax.smartcardio
# lists "Virtual PCD 00 00" holding a card. Needs root (pcscd); Debian packages: pcscd, vsmartcard-vpcd,
# python3-virtualsmartcard.
set -e
here=$(cd "$(dirname "$0")" && pwd)
pgrep -x pcscd > /dev/null || pcscd
sleep 1
PYTHONPATH="$here:/usr/lib/python3/site-packages/virtualsmartcard" \
  nohup /usr/bin/python3 /usr/bin/vicc --type iso7816 --hostname localhost --port 35963 > /tmp/vicc.log 2>&1 &
sleep 2
