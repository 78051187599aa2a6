#!/usr/bin/env python3
"""Writes pom.xml's compiler excludes: every source under src/main/java not named in .ci/in-build.txt
(one path or folder prefix a line, relative to src/main/java) is excluded, folder by folder."""
import os, re
os.chdir(os.path.join(os.path.dirname(__file__), '..'))
inc = [l.strip() for l in open('.ci/in-build.txt') if l.strip() and not l.startswith('#')]
def inside(p): return any(p == i or p.startswith(i.rstrip('/') + '/') for i in inc)
def touches(d): return any(i.startswith(d + '/') or inside(d) for i in inc)
ex = []
def walk(d):
    for n in sorted(os.listdir(os.path.join('src/main/java', d) if d else 'src/main/java')):
        p = f'{d}/{n}' if d else n
        full = os.path.join('src/main/java', p)
        if os.path.isdir(full):
            if inside(p): continue
            if touches(p): walk(p)
            else: ex.append(p + '/**')
        elif n.endswith('.java') and not inside(p):
            ex.append(p)
walk('')
pom = open('pom.xml').read()
body = ''.join(f'\n            <exclude>{e}</exclude>' for e in ex)
pom = re.sub(r'(<!-- BUILD-EXCLUDES[^>]*-->)(\s*<exclude>[^<]*</exclude>)*', lambda m: m.group(1) + body, pom)
open('pom.xml', 'w').write(pom)
print(len(ex), 'excludes')
