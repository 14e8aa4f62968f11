# Build check of our own (a stand-in for nothing): the committed R.java files are the R that the
# code compiles with, so every resource that aapt compiles must keep the id they give it.
# Usage: python3 check_r_ids.py <aapt-generated R.java> <committed R.java>
# Prints each resource whose id differs or that the committed R lacks, and exits 1; silent on success.
import re
import sys


def ids(path):
    found = {}
    kind = None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;', line)
        if m:
            found[kind + '.' + m.group(1)] = int(m.group(2), 16)
    return found


generated, committed = ids(sys.argv[1]), ids(sys.argv[2])
bad = 0
for name, value in sorted(generated.items()):
    if name not in committed:
        print('R.%s = 0x%08x is not in the committed R' % (name, value))
        bad += 1
    elif committed[name] != value:
        print('R.%s = 0x%08x, committed R has 0x%08x' % (name, value, committed[name]))
        bad += 1
sys.exit(1 if bad else 0)
