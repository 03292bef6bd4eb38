#!/usr/bin/env python3
"""Recomputes pom.xml's left-out list for a work tree: compiles everything, leaves out each file
with errors, repeats until the rest compiles, and rewrites the <exclude> lines with reasons.
Usage: python3 tools/left-out.py [PROJECT_DIR]   (after `mvn -B -q generate-sources` there)"""
import re, subprocess, sys, os, shutil, json
wt = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
kept = f'{wt}/target/kept-sources'
env = dict(os.environ, MAVEN_OPTS='-Xmx4g')
def copy(source, target, skip=()):
    for root, _, files in os.walk(source):
        for name in files:
            path = os.path.relpath(os.path.join(root, name), source)
            if path in skip: continue
            os.makedirs(os.path.join(target, os.path.dirname(path)), exist_ok=True)
            shutil.copy2(os.path.join(root, name), os.path.join(target, path))
def compile_round(ex):
    shutil.rmtree(f'{wt}/target/classes/com/fenberix', ignore_errors=True); shutil.rmtree(kept, ignore_errors=True)
    os.makedirs(kept)
    copy(f'{wt}/src/main/java', kept, ex)
    copy(f'{wt}/target/aapt/r', kept)
    copy(f'{wt}/stubs', kept)
    r = subprocess.run(['mvn', '-B', 'org.jetbrains.kotlin:kotlin-maven-plugin:2.2.21:compile@compile'],
                       cwd=wt, capture_output=True, text=True, env=env)
    open(f'{wt}/target/.kc.log', 'w').write(r.stdout + r.stderr)
    errs = {}
    for line in r.stdout.splitlines():
        m = re.match(r'^\[ERROR\] (?:e: )?file://' + re.escape(kept) + r'/(\S+?\.(?:kt|java)):(\d+):\d+ (.*)', line)
        if m: errs.setdefault(m.group(1), []).append((int(m.group(2)), m.group(3)))
    if r.returncode != 0 and not errs:
        print(r.stdout[-3000:]); sys.exit('compile failed without file errors (see target/.kc.log)')
    return errs
ex, reasons = set(), {}
for rnd in range(15):
    errs = compile_round(ex)
    print('round', rnd, 'files with errors', len(errs), flush=True)
    if not errs: break
    for f, es in errs.items():
        es.sort()
        names = [m.group(1) for _, e in es for m in [re.search(r"Unresolved reference '([^']+)'", e)] if m]
        caps = [n for n in names if n[:1].isupper()]
        name = (caps or names or [None])[0]
        if name: why = 'needs ' + name
        else:
            why = re.sub(r'\s+', ' ', es[0][1].rstrip('.').replace('--', '-'))
            if len(why) > 110: why = why[:107] + '...'
        reasons[f] = (rnd, why)
        ex.add(f)
lines = ''.join(f'                    <exclude name="{f}"/> <!-- {reasons[f][1]} -->\n' for f in sorted(ex))
pom = open(f'{wt}/pom.xml').read()
pom = re.sub(r'(                    <exclude name=[^\n]*\n)+', lambda m: lines, pom, count=1) if '<exclude name=' in pom else pom
open(f'{wt}/pom.xml', 'w').write(pom)
json.dump(reasons, open(f'{wt}/target/.reasons.json', 'w'), indent=0)
print('left out:', len(ex))
