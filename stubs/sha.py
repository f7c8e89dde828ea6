# Stand-in for Python 2's sha module, which Debian's vicc imports: hashlib's sha1.
from hashlib import sha1 as new
digest_size = 20
