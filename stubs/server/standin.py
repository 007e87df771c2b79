#!/usr/bin/env python3
# Stand-in for the remote analysis service, for local runs and tests: NOT the real service.
# It keeps everything in memory and computes answers from what the program sends plus a data folder.
#
# Start: python3 stubs/server/standin.py --port PORT --data DIR [--retire-jar JAR] [--delay SECONDS]
#   port 0 picks a free port; the first stdout line is "listening on PORT". Serves 127.0.0.1 only.
#   --delay: seconds after /start before a build reports its results (default 0: at once).
# Point the program at it (replace PORT):
#   --flags=api.accounts.uri=http://127.0.0.1:PORT/api/accounts,api.builds.uri=http://127.0.0.1:PORT/api/builds,api.reports.uri=http://127.0.0.1:PORT/api/reports,api.artifacts.uri=http://127.0.0.1:PORT/api/artifacts,api.projects.uri=http://127.0.0.1:PORT/api/projects,api.licenses.uri=http://127.0.0.1:PORT/api/licenses,api.tokens.uri=http://127.0.0.1:PORT/api/tokens,api.dependencies.uri=http://127.0.0.1:PORT/api/dependency,server.proxy.uri=http://127.0.0.1:PORT/api/proxy,server.proxy.legacy.uri=http://127.0.0.1:PORT/proxy,web.report.urlstring=http://127.0.0.1:PORT/projects/?pid=,website.uri=http://127.0.0.1:PORT/auth_cli.html
# Data folder DIR:
#   tokens.txt       valid API tokens, one a line (blank lines and lines starting with # ignored); tokens issued
#                    by the OSS build call and by the sign-in page are valid too, until DELETE {tokens}/{token}
#   versions.json    known versions: {"<language>": {"<library name as the scanners write it>": ["1.0.0", ...]}}
#                    e.g. {"java": {"com.fasterxml.jackson.core:jackson-databind": ["2.9.10", "2.12.7"]}}
#   artifacts.json   [{"language": "java", "name": "group:artifact", "version": "1.0", "sha1": "<hex>"}, ...]
#   advisories/      *.json (recursively), one advisory per file (or a list), as the self-contained
#                    databases write them: id, library {name, language}, description, severity, cvss,
#                    links [{type, url}], versionRange, cve, cwe, fixedVersions (optional)
# Test-only calls: POST /_test/features (JSON list of account features), POST /_test/account-config
#   (JSON object: the account's properties.configuration, e.g. minimumScores, analysisScopes, and
#   "thresholds" {minSecurityScore, minStabilityScore, minLicensingScore} served as build thresholds),
#   GET /_test/builds (the builds so far: uuid, scm info sent, oss, start query, outcome, uploaded files' paths).
# Scores: security 100 - 20 per CRITICAL/HIGH, 10 per MEDIUM, 5 per LOW, 0.25 per SUGGEST advice;
#   stability 100 - 5 per dependency with a newer major, else 3 with a newer minor, else 1 with a newer patch;
#   licensing 0 with any violation, else 100 - warnings (one warning per dependency without a licence).
#   Excluded findings (.belraro exclusions uploaded as metadata) do not count. Scores never go below 0.
import argparse, functools, glob, hashlib, json, os, re, threading, time, traceback, uuid, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

NS = uuid.UUID('6f1c2a8e-3b7d-4e59-9a0c-5d2e8f4b1a37')
LOCK = threading.RLock()
S = {'tokens': set(), 'features': [], 'config': {}, 'builds': {}, 'projects': {}, 'reports': {}, 'jobs': {}}
ADV, VERS, ARTS, RETIRE = [], {}, [], None
DELAY = 0.0

# ---- versions: VersionNumberComparator and VersionMatchers, as the program compares them ----------

def _jsplit(s, pat):  # Java's String.split drops trailing empty strings
    parts = re.split(pat, s)
    while len(parts) > 1 and parts[-1] == '':
        parts.pop()
    return [] if parts == [''] and s else parts

def _isint(s):
    return re.fullmatch(r'[+-]?\d+', s) is not None and -2**31 <= int(s) < 2**31

def _elem(tokens, i):
    t = tokens[i] if i < len(tokens) else '0'
    t = '0' if t in ('jdk', 'android', 'jre') else t
    t = t[t.find(':') + 1:]
    for c in '-+~':
        t = t.split(c)[0]
    return t

def _part(t):
    t = t.upper()
    v = int(t) if _isint(t) else 0
    return v + t.startswith(('FINAL', 'RELEASE')) - t.startswith(('BETA', 'ALFA', 'RC')), t

def vcmp(a, b):
    if not a or not a.strip():
        return 0 if not b or not b.strip() else -1
    if not b or not b.strip():
        return 1
    n = lambda v: _jsplit(re.sub(r'(?<=\d)rc', '.rc', v.lower().replace('-', '.')).replace('rc', 'rc.').strip(), r'[.|-]')
    A, B = n(a), n(b)
    for i in range(max(len(A), len(B))):
        x, y = _elem(A, i), _elem(B, i)
        if _isint(x) and _isint(y):
            if int(x) != int(y):
                return 1 if int(x) > int(y) else -1
        elif x != y:
            (va, ta), (vb, tb) = _part(x), _part(y)
            return (va > vb) - (va < vb) or (ta > tb) - (ta < tb)
    return 0

VKEY = functools.cmp_to_key(vcmp)
MIN_V, MAX_V = str(-2**31), str(2**31 - 1)

def _bounds(e):
    s = e.replace(' ', '')
    for c in '[]()':
        s = s.replace(c, ' ')
    p = s.replace('.RELEASE', '').split(',')
    return (p[0].strip() or MIN_V), (p[1].strip() or MAX_V)

def _single(v):
    if not v:
        return ''
    v = re.sub(r'.v', '.', v.lower()).replace('-', '.')
    v = v[1:] if v.startswith('v') else v
    t = _jsplit(v, r'\.')
    return v if len(t) >= 3 else '.'.join((t + ['0', '0', '0'])[:3])

def vmatch(e, v):
    if '|' in e:
        return any(vmatch(x, v) for x in _jsplit(e, r'\|'))
    if ',' in e:
        if v in (None, '', '--'):
            return False
        if v.startswith('v'):
            ver, beta = v[1:], False
        else:
            ver = v
            for c in '+-_':
                ver = ver.split(c)[0]
            beta = len(ver) != len(v) and not any(a in v for a in ('x86', 'arm64', 'java', 'x64', 'arm32', 'amd64'))
        lo, hi = _bounds(e)
        above = vcmp(ver, lo) > 0 or (e[0] in '[]' and vcmp(ver, lo) == 0)
        below = (vcmp(hi, ver) >= 0 if beta else vcmp(hi, ver) > 0) or (e[-1] in '[]' and vcmp(ver, hi) == 0)
        return above and below
    return bool(e) and _single(v) == _single(e)

def fixes(e):
    if '|' in e:
        return [f for x in _jsplit(e, r'\|') for f in fixes(x)]
    if ',' in e and '|' not in e and e.endswith(')'):
        hi = _bounds(e)[1]
        return [] if hi == MAX_V else [hi]
    return []

def vparts(v):
    p = re.split(r'[.\-+_]', v or '') + ['0', '0']
    return p[0], p[1]

def latest(ver, cands):
    mj, mn = vparts(ver)
    pick = lambda ok: max((c for c in cands if ok(vparts(c))), key=VKEY, default=None)
    return {'latestPatch': pick(lambda p: p == (mj, mn)), 'latestMinor': pick(lambda p: p[0] == mj and p[1] != mn),
            'latestMajor': pick(lambda p: p[0] != mj)}

# ---- advisories: Advisory.cleanup / appliesTo -------------------------------------------------------

def cleanup(a):
    a['versionRange'] = re.sub(r'\s', '', a.get('versionRange') or '')
    if a.get('fixedVersions') is None:
        a['fixedVersions'] = fixes(a['versionRange'])
    links = a.get('links') or []
    a['links'] = links
    if not a.get('cve'):
        a['cve'] = next((l['url'][l['url'].rfind('CVE-'):] for l in links
                         if l.get('type') in ('CVE', 'NVD') and 'CVE-' in l.get('url', '')), None)
    if a['cve'] and not a['cve'].strip().lower().startswith('cve-'):
        a['cve'] = None
    if not (a.get('cwe') or '').lower().startswith('cwe-'):
        a['cwe'] = None
    lib = a['library']
    lib['name'] = lib['name'].strip()
    lib['language'] = 'erlang' if lib.get('language') == 'elixir' else lib.get('language')
    cvss, sev = a.get('cvss'), a.get('severity')
    if sev is None:
        sev = 'MEDIUM' if cvss is None else ('NONE' if not cvss else 'SUGGEST' if cvss < 1 else 'LOW' if cvss < 4
                                             else 'MEDIUM' if cvss < 7 else 'HIGH')
    if cvss is None:
        cvss = {'HIGH': 9, 'MEDIUM': 5, 'LOW': 2, 'SUGGEST': 0.25}.get(sev, 0)
    if sev != 'HIGH':
        cvss = min(cvss, {'MEDIUM': 8.75, 'LOW': 4.75, 'SUGGEST': 0.25, 'NONE': 0, 'NA': 0}.get(sev, 10))
    a['severity'], a['cvss'] = sev, cvss
    if lib['language'] == 'perl':
        lib['name'] = lib['name'].replace('-', '::')
    return a

def name_matches(a, name):
    cur, lang = a['library']['name'], a['library']['language']
    if '*' in cur:
        return name.lower().startswith(cur.lower().replace('*', ''))
    if lang == 'golang':
        return name.lower().startswith(cur.lower())
    if lang == 'perl':
        return name.replace('-', '::') == cur
    return name.lower() == cur.lower()

def applies(a, name, ver):
    return name_matches(a, name) and (ver is None or vmatch(a['versionRange'], ver))

def safe_versions(lang, name, ver, extra=()):
    advs = [a for a in ADV if a['library']['language'] == lang and name_matches(a, name)] + [
        dict(a, fixedVersions=fixes(a['versionRange'])) for a in extra]
    known = VERS.get(lang, {}).get(name)
    if not advs and known is None:
        return None
    cands = {f for a in advs for f in a['fixedVersions']} | set(known or [])
    return latest(ver, [c for c in cands if vcmp(c, ver) > 0 and not any(vmatch(a['versionRange'], c) for a in advs)])

# ---- licences -----------------------------------------------------------------------------------

LICS = [  # (id, name, pattern on the lower-cased, whitespace-collapsed text)
    ('AGPL-3.0', 'GNU Affero General Public License v3.0', r'affero general public license|\bagpl'),
    ('LGPL-3.0', 'GNU Lesser General Public License v3.0', r'lesser general public license,? ?(version ?|v)?3|\blgpl-?3'),
    ('LGPL-2.1', 'GNU Lesser General Public License v2.1', r'(lesser|library) general public license|\blgpl'),
    ('GPL-3.0', 'GNU General Public License v3.0', r'general public license,? ?(version ?|v)?3|\bgpl-?3'),
    ('GPL-2.0', 'GNU General Public License v2.0', r'general public license|\bgpl'),
    ('Apache-2.0', 'Apache License 2.0', r'apache( software)? license,? ?(version ?)?2|apache[- ]2|apache\.org/licenses/license-2'),
    ('MPL-2.0', 'Mozilla Public License 2.0', r'mozilla public license|\bmpl'),
    ('EPL-2.0', 'Eclipse Public License 2.0', r'eclipse public license.{0,6}2|\bepl-?2'),
    ('EPL-1.0', 'Eclipse Public License 1.0', r'eclipse public license|\bepl'),
    ('BSD-3-Clause', 'BSD 3-Clause License', r'neither the name|bsd[- ]3|(new|revised) bsd'),
    ('BSD-2-Clause', 'BSD 2-Clause License', r'redistribution and use in source and binary forms|\bbsd'),
    ('ISC', 'ISC License', r'\bisc\b|permission to use, copy, modify, and/or distribute'),
    ('Unlicense', 'The Unlicense', r'unlicense|free and unencumbered software'),
    ('MIT', 'MIT License', r'\bmit\b|permission is hereby granted, free of charge'),
]

def identify(text):
    t = ' '.join((text or '').split()).lower()
    return next(((i, n) for i, n, p in LICS if re.search(p, t)), None)

def lic_v2(l):  # a BareLicense (id, name, urls) or a plain string -> BareLicenseV2 (id, name, uri, wildcard)
    l = {'name': l} if isinstance(l, str) else l
    urls = l.get('urls') or []
    lid = l.get('id') if l.get('id') and ' ' not in l['id'] else None
    found = identify(' '.join(filter(None, [l.get('id'), l.get('name')] + urls))) if not lid else None
    lid = lid or (found and found[0])
    return {'id': lid, 'name': l.get('name') or (found and found[1]) or lid, 'uri': urls[0] if urls else None,
            'wildcard': False}

# ---- analysis -----------------------------------------------------------------------------------

def split_content(c):
    d = json.JSONDecoder()
    res, i = d.raw_decode(c)
    while i < len(c) and c[i].isspace():
        i += 1
    return res, d.raw_decode(c, i)[0]

def walk(nodes, group, path=()):
    for d in nodes or []:
        if group == 'prod' and d.get('scope') == 'test':
            continue
        yield d, path
        yield from walk(d.get('dependencies'), group, path + ('%s@%s' % (d.get('name'), d.get('version')),))

def lib_excl(lst, lang, name, ver, path=()):
    def ok(e, n, v):
        lib, ev = e.get('library') or {}, e.get('version') or ''
        return lib.get('name') == n and lib.get('language') == lang and v is not None and (
            v.startswith(ev.replace('*', '')) if '*' in ev else ev == v)
    return [e['id'] for e in lst if ok(e, name, ver) or e.get('transitive') and
            any(ok(e, *p.rsplit('@', 1)) for p in path)]

def analyse(b, scopes):
    g = scopes.split(',')
    sec_g, sta_g, lic_g = g if len(g) == 3 else (['prod', 'all', 'prod'] if g[0] == 'prod' else ['all'] * 3)
    deps, lics, vulns, status = {}, {}, [], 'OK'
    for f in b['files'].get('/dependencies', []):
        try:
            res, payload = split_content(f['content'])
        except ValueError:
            status = 'PARTIAL'
            continue
        if not res.get('success', True):
            status = 'ERROR'
        elif res.get('partialEntriesNum', 0) > 0 and status == 'OK':
            status = 'PARTIAL'
        deps.setdefault(f['language'], []).extend(payload)
    for f in b['files'].get('/licenses', []):
        pairs = split_content(f['content'])[1]
        for k, v in (pairs if isinstance(pairs, list) else []):
            lics[(f['language'], k.get('name'), k.get('version'))] = v
    for f in b['files'].get('/vulnerabilities', []):
        vulns += [(f['language'], v) for v in split_content(f['content'])[1]]
    meta = b['files'].get('/metadata', [])
    ex = (json.loads(meta[-1]['content']).get('exclusions') if meta else None) or {}
    ex.setdefault('security', {}), ex.setdefault('stability', {}), ex.setdefault('licensing', {})
    for e in [e for dom in ex.values() for lst in dom.values() for e in lst]:
        e.setdefault('id', str(uuid.uuid5(NS, json.dumps(e, sort_keys=True))))
    xs = ex['security']

    def bare(a, lang, name, ver, path):
        x = [e['id'] for e in xs.get('cves', []) if a.get('cve') and e.get('cve') == a.get('cve')]
        x += [e['id'] for e in xs.get('advices', []) if e.get('uuid') == str(a.get('id'))]
        x += lib_excl(xs.get('libraries', []), lang, name, ver, path)
        return dict({k: a.get(k) for k in ('id', 'library', 'description', 'severity', 'links', 'cvss',
                                           'versionRange', 'cve', 'cwe')}, type='SECURITY', exclusions=x)

    sec, sta, lic, comps = {}, {}, {}, {}
    for lang, roots in deps.items():
        for d, path in walk(roots, sec_g):
            n, v = d.get('name'), d.get('version')
            if d.get('scope') in ('root', 'placeholder') or (lang, n, v) in sec:
                continue
            hits = [bare(a, lang, n, v, path) for a in ADV if a['library']['language'] == lang and applies(a, n, v)]
            if hits:
                sec[(lang, n, v)] = {'dependency': {'library': {'name': n, 'language': lang}, 'version': v},
                                     'advices': hits, 'hierarchy': list(path), 'locations': sorted(d.get('locations') or []),
                                     'safeVersions': safe_versions(lang, n, v) or latest(v, []),
                                     'deepHierarchy': len(path) > 21}
        for d, path in walk(roots, sta_g):
            n, v = d.get('name'), d.get('version')
            known = VERS.get(lang, {}).get(n)
            if d.get('scope') in ('root', 'placeholder') or not v or not known or (lang, n, v) in sta:
                continue
            lv = latest(v, [k for k in known if vcmp(k, v) > 0])
            if any(lv.values()):
                sta[(lang, n, v)] = dict(lv, name=n, version=v,
                                         exclusions=lib_excl(ex['stability'].get('libraries', []), lang, n, v, path))
        for d, path in walk(roots, lic_g):
            n, v = d.get('name'), d.get('version')
            if d.get('scope') == 'placeholder' or (lang, n, v) in lic:
                continue
            ls = [lic_v2(l) for l in (lics.get((lang, n, v)) or d.get('licenses') or [])]
            lic[(lang, n, v)] = {'library': {'name': n, 'language': lang}, 'version': v, 'licenses': ls,
                                 'warnings': [] if ls else ['No license found'], 'violations': [],
                                 'exclusions': lib_excl(ex['licensing'].get('libraries', []), lang, n, v, path)}
            if d.get('scope') != 'root':
                comps[(lang, n, v)] = {'language': lang, 'name': n, 'version': v, 'scope': d.get('scope'),
                                       'licenses': [l['id'] or l['name'] for l in ls]}
    for lang, vu in vulns:  # advices the JavaScript scanner found itself
        dep = vu['dependency']
        n, v = dep['library']['name'], dep.get('version')
        e = sec.setdefault((lang, n, v), {'dependency': dep, 'advices': [], 'hierarchy': [], 'locations': [],
                                          'deepHierarchy': False})
        e['advices'].append(bare(cleanup(vu['advice']), lang, n, v, ()))
        e['safeVersions'] = safe_versions(lang, n, v, e['advices']) or latest(v, [])
        e['locations'] = sorted(set(e['locations']) | set(vu.get('locations') or []))
    langs = sorted(set(deps) | {k[0] for k in sec})
    pen = {'CRITICAL': 20, 'HIGH': 20, 'MEDIUM': 10, 'LOW': 5, 'SUGGEST': 0.25}
    s_sec = 100 - sum(pen.get(a['severity'], 0) for e in sec.values() for a in e['advices'] if not a['exclusions'])
    s_sta = 100 - sum(5 if e['latestMajor'] else 3 if e['latestMinor'] else 1 for e in sta.values() if not e['exclusions'])
    live = [e for e in lic.values() if not e['exclusions']]
    warns, viols = sum(len(e['warnings']) for e in live), sum(len(e['violations']) for e in live)
    per = lambda m, l: [e for k, e in sorted(m.items(), key=lambda kv: str(kv[0])) if k[0] == l]
    lic_reps = []
    for l in langs:
        es = per(lic, l)
        lic_reps.append({'language': l, 'results': es, 'warningsCount': sum(len(e['warnings']) for e in es),
                         'violationsCount': sum(len(e['violations']) for e in es)})
    report = {'status': status,
              'security': {'score': max(0, int(s_sec // 1)), 'reports': [{'language': l, 'reports': per(sec, l)} for l in langs]},
              'stability': {'score': max(0, s_sta), 'reports': [{'language': l, 'versions': per(sta, l)} for l in langs]},
              'licensing': {'score': 0 if viols else max(0, 100 - warns), 'warningsCount': warns,
                            'violationsCount': viols, 'reports': lic_reps},
              'exclusions': {'security': {k: xs.get(k, []) for k in ('cves', 'advices', 'libraries')},
                             'stability': {'libraries': ex['stability'].get('libraries', [])},
                             'licensing': {'libraries': ex['licensing'].get('libraries', [])}}}
    return report, sorted(comps.values(), key=lambda c: (c['language'], c['name'] or '', c['version'] or ''))

# ---- files built from the uploaded dependencies -----------------------------------------------------

PURL = {'java': 'maven', 'scala': 'maven', 'clojure': 'maven', 'nodejs': 'npm', 'javascript': 'npm', 'python': 'pypi',
        'ruby': 'gem', 'php': 'composer', 'dotnet': 'nuget', 'golang': 'golang', 'rust': 'cargo', 'dart': 'pub',
        'erlang': 'hex', 'perl': 'cpan', 'cpp': 'conan', 'r': 'cran', 'swift': 'swift'}

def cdx(c):
    grp, _, name = c['name'].rpartition(':' if ':' in c['name'] else '/')
    purl = 'pkg:%s/%s%s@%s' % (PURL.get(c['language'], 'generic'), grp + '/' if grp else '', name, c['version'])
    return dict({'group': grp} if grp else {}, type='library', name=name, version=c['version'], purl=purl,
                licenses=[{'license': {'id' if identify(l) else 'name': l}} for l in c['licenses']])

def esc(s):
    return str(s).replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')

def pdf(title, lines):
    lines = [title, ''] + lines
    lines = lines[:64] + (['... %d more' % (len(lines) - 64)] if len(lines) > 64 else [])
    t = ''.join("(%s) '" % re.sub(r'([()\\])', r'\\\1', l) for l in lines)
    body = ('BT /F1 10 Tf 12 TL 40 810 Td %s ET' % t).encode('latin-1', 'replace')
    objs = [b'<< /Type /Catalog /Pages 2 0 R >>', b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
            b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>',
            b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>',
            b'<< /Length %d >>\nstream\n' % len(body) + body + b'\nendstream']
    out, offs = bytearray(b'%PDF-1.4\n'), []
    for i, o in enumerate(objs, 1):
        offs.append(len(out))
        out += b'%d 0 obj\n' % i + o + b'\nendobj\n'
    x = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + b''.join(b'%010d 00000 n \n' % o for o in offs)
    out += b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, x)
    return bytes(out)

def document(kind, r):
    p, comps = r['report']['project'], r['components']
    name = p.get('name') or p.get('url') or p['uuid']
    if kind == 'sbom.csv':
        rows = ['language,name,version,scope,licenses'] + [','.join('"%s"' % str(c[k] or '').replace('"', '""') for k in (
            'language', 'name', 'version', 'scope')) + ',"%s"' % ' '.join(c['licenses']) for c in comps]
        return '\n'.join(rows).encode(), 'text/csv'
    if kind == 'sbom-cdx.json':
        return json.dumps({'bomFormat': 'CycloneDX', 'specVersion': '1.4', 'serialNumber': 'urn:uuid:' + str(uuid.uuid4()),
                           'version': 1, 'metadata': {'component': {'type': 'application', 'name': name}},
                           'components': [cdx(c) for c in comps]}, indent=1).encode(), 'application/json'
    if kind == 'sbom-cdx.xml':
        xs = ''.join('<component type="library">%s<name>%s</name><version>%s</version><purl>%s</purl></component>' % (
            '<group>%s</group>' % esc(c['group']) if 'group' in c else '', esc(c['name']), esc(c['version']), esc(c['purl']))
            for c in map(cdx, comps))
        return ('<?xml version="1.0" encoding="UTF-8"?><bom xmlns="http://cyclonedx.org/schema/bom/1.4" version="1">'
                '<metadata><component type="application"><name>%s</name></component></metadata><components>%s'
                '</components></bom>' % (esc(name), xs)).encode(), 'application/xml'
    if kind == 'bible':
        return json.dumps({'project': p, 'components': comps}, indent=1).encode(), 'application/json'
    lines = ['%s %s (%s) %s' % (c['name'], c['version'], c['language'], ' '.join(c['licenses'])) for c in comps]
    if kind == 'pdf':
        rep = r['report']
        lines = ['Security: %s  Stability: %s  Licensing: %s' % tuple(rep[k]['score'] for k in (
            'security', 'stability', 'licensing')), ''] + ['%s %s: %s' % (e['dependency']['library']['name'],
            e['dependency']['version'], ', '.join(a.get('cve') or a['severity'] for a in e['advices']))
            for s in rep['security']['reports'] for e in s['reports']]
    return pdf('Report for ' + name, lines), 'application/pdf'

# ---- HTTP ---------------------------------------------------------------------------------------

def now():
    return time.strftime('%Y-%m-%dT%H:%M:%S')

def account(tok, oss=False):
    return {'uuid': str(uuid.uuid5(NS, tok or ('oss' if oss else 'anonymous'))), 'name': 'OSS' if oss else 'Stand-in user',
            'email': 'standin@localhost', 'plan': 'oss' if oss else 'free', 'active': tok is not None or oss,
            'features': list(S['features']), 'properties': {'configuration': S['config']}}

def project_info(p, oss=False):
    return {'uuid': p['uuid'], 'url': p['url'], 'readonly': False, 'exposed': p['public'], 'opensource': oss,
            'branches': p['branches'], 'tags': p.get('tags')}

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self): self.route('GET')
    def do_HEAD(self): self.route('HEAD')
    def do_POST(self): self.route('POST')
    def do_PUT(self): self.route('PUT')
    def do_DELETE(self): self.route('DELETE')

    def send(self, code, body=b'', ctype='application/json', headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def token(self):
        h = (self.headers.get('Authorization') or '').split(None, 1)
        return h[1] if len(h) == 2 and h[0] in ('Token', 'Bearer') and h[1] in S['tokens'] else None

    def route(self, method):
        u = urlsplit(self.path)
        path, q = re.sub('/+', '/', u.path), {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n) if n else b''
        for m, pat, fn, auth in ROUTES:
            g = re.fullmatch(pat, path)
            if g and m == ('GET' if method == 'HEAD' else method):
                if auth and not self.token():
                    return self.send(401, {'error': 'unauthorized'})
                try:
                    with LOCK:
                        return fn(self, q, *map(unquote_plus, g.groups()))
                except Exception as e:
                    traceback.print_exc()
                    return self.send(500, {'error': repr(e)})
        self.send(404, {'error': 'not found'})

    def json(self):
        return json.loads(self.body.decode('utf-8') or 'null')

def h_me(h, q):
    h.send(200, account(h.token()))

def h_really_me(h, q):
    t = h.token()
    h.send(200, account(t)) if t else h.send(401, {'error': 'unauthorized'})

def new_build(h, scm, oss):
    b = {'uuid': str(uuid.uuid4()), 'scm': scm or {}, 'files': {}, 'oss': oss, 'status': None}
    S['builds'][b['uuid']] = b
    return b

def h_create(h, q):
    b = new_build(h, h.json(), False)
    h.send(201, '', headers=[('Location', 'http://%s/api/builds/%s' % (h.headers.get('Host'), b['uuid']))])

def h_create_oss(h, q):
    b, tok = new_build(h, h.json(), True), 'oss-' + uuid.uuid4().hex
    S['tokens'].add(tok)
    h.send(200, {'accessToken': tok, 'buildUuid': b['uuid']})

def h_del_token(h, q, tok):
    S['tokens'].discard(tok)
    h.send(200, '')

def h_upload(h, q, bid, what):
    b = S['builds'].get(bid)
    if not b:
        return h.send(404, {'error': 'no such build'})
    b['files'].setdefault('/' + what, []).append(h.json())
    h.send(200, '')

def h_start(h, q, bid):
    b = S['builds'].get(bid)
    if not b:
        return h.send(404, {'error': 'no such build'})
    scm = b['scm']
    key = scm.get('projectKey') or scm.get('url') or 'unnamed'
    p = S['projects'].setdefault(key, {'uuid': str(uuid.uuid5(NS, key)), 'url': scm.get('url'), 'public': False,
                                       'branches': [], 'name': scm.get('projectKey') or scm.get('url')})
    branch = scm.get('branch')
    if branch and branch not in p['branches']:
        p['branches'].append(branch)
    p['tags'] = scm.get('tags') or p.get('tags')
    report, comps = analyse(b, q.get('scopes') or 'prod,all,prod')
    report['project'] = {'uuid': p['uuid'], 'name': p['name'], 'url': p['url'], 'branch': branch, 'commit': scm.get('commit')}
    old = S['reports'].get((p['uuid'], branch), {}).get('report', {})
    t = time.localtime()  # LocalDateTime as Gson reflects it (the jar opens java.time to Gson)
    report['timestamp'] = {'date': {'year': t.tm_year, 'month': t.tm_mon, 'day': t.tm_mday},
                           'time': {'hour': t.tm_hour, 'minute': t.tm_min, 'second': t.tm_sec, 'nano': 0}}
    report['outcome'] = 'UNDECLARED'
    rec = {'report': report, 'components': comps, 'thresholds': old.get('thresholds')}
    S['reports'][(p['uuid'], branch)] = S['reports'][(p['uuid'], None)] = rec
    b.update(project=p, rec=rec, done_at=time.time() + DELAY, status={'what': 'started', 'when': now()}, start=q)
    h.send(200, project_info(p, b['oss']))

def h_status(h, q, bid):
    b = S['builds'].get(bid)
    if not b:
        return h.send(404, {'error': 'no such build'})
    if not b['status']:
        return h.send(200, {'uuid': bid})
    st, p = b['status'], b['project']
    st.update(project=b['rec']['report']['project'], opensource=b['oss'], public=p['public'])
    if time.time() >= b['done_at'] and 'results' not in st:
        r = b['rec']['report']
        st.update(what='finished', when=now(), results={'timestamp': now(), 'security': r['security']['score'],
                  'stability': r['stability']['score'], 'licensing': r['licensing']['score']})
    elif st['what'] != 'analysing':
        st.update(what='analysing', when=now())
    h.send(200, {'uuid': bid, 'status': st})

def h_thresholds(h, q, bid):
    t = S['config'].get('thresholds')
    h.send(200, t) if bid in S['builds'] and t else h.send(404, {'error': 'no thresholds'})

def report_for(h, pid, q):
    r = S['reports'].get((pid, q.get('branch') or None)) or S['reports'].get((pid, None))
    if not r:
        h.send(404, {'error': 'no such project'})
    return r

def h_full(h, q, pid):
    r = report_for(h, pid, q)
    if r:
        h.send(200, dict(r['report'], **({'thresholds': r['thresholds']} if r['thresholds'] else {})))

def h_outcome(h, q, pid):
    r = report_for(h, pid, q)
    if r:
        d = h.json() or {}
        r['report']['outcome'] = d.get('outcome') or q.get('outcome') or 'UNDECLARED'
        if 'minSecurityScore' in d:
            r['thresholds'] = {k: d.get(k, 0) for k in ('minSecurityScore', 'minStabilityScore', 'minLicensingScore')}
        h.send(200, '')

def h_publish(h, q, pid):
    p = next((p for p in S['projects'].values() if p['uuid'] == pid), None)
    if not p:
        return h.send(404, {'error': 'no such project'})
    p['public'] = True
    h.send(200, project_info(p))

def h_bible_start(h, q, pid):
    if report_for(h, pid, q):
        job = str(uuid.uuid4())
        S['jobs'][job] = pid
        h.send(200, job, 'text/plain')

def h_bible_status(h, q, pid, job):
    h.send(200, '100', 'text/plain') if S['jobs'].get(job) == pid else h.send(404, '0', 'text/plain')

def h_document(h, q, pid, kind):
    r = report_for(h, pid, q)
    if r:
        h.send(200, *document(kind, r))

def comp(a):
    return {'language': a['language'], 'name': a['name'], 'version': a['version'], 'sha1A': a.get('sha1')}

def h_artifacts(h, q, how):
    lang, keys = q.get('language'), h.json() or []
    arts = [a for a in ARTS if not lang or a['language'] == lang]
    short = lambda s: re.split('[:/]', s)[-1].strip('-').lower()
    match = (lambda k, a: a.get('sha1', '').lower() == k.lower()) if how == 'bysha1' else \
        (lambda k, a: short(k) in (a['name'].lower(), short(a['name'])))
    h.send(200, {k: [comp(a) for a in arts if match(k, a)] for k in keys})

def h_identify(h, q):
    f = identify(h.body.decode('utf-8', 'replace'))
    h.send(200, [{'id': f[0], 'name': f[1], 'urls': ['https://spdx.org/licenses/%s.html' % f[0]]}] if f else [])

def h_next(h, q, lang, name, ver):
    s = safe_versions(lang, name.replace('|', '/'), ver)
    h.send(200, s) if s is not None else h.send(404, {'error': 'unknown library'})

def h_retire(h, q):
    h.send(200, RETIRE, headers=[('ETag', '"%s"' % hashlib.sha1(RETIRE).hexdigest())]) if RETIRE else h.send(404, '')

def h_website(h, q):
    if 'close' in q:
        return h.send(200, '<!doctype html><p>Signed in: you can close this window.</p>', 'text/html')
    tok = 'web-' + uuid.uuid4().hex
    S['tokens'].add(tok)
    h.send(200, '<!doctype html><title>Stand-in sign-in</title><p>Local stand-in of the sign-in page: no real '
           'sign-in.</p><form method="post" action="http://localhost:%d/callback"><input type="hidden" '
           'name="access_token" value="%s"><button type="submit">Sign in</button></form>'
           % (int(q.get('port') or 12585), tok), 'text/html')

def h_builds(h, q):
    h.send(200, [{'uuid': b['uuid'], 'scm': b['scm'], 'oss': b['oss'], 'start': b.get('start'),
                  'outcome': b['rec']['report']['outcome'] if b.get('rec') else None,
                  'files': {k: [f.get('path') for f in v] for k, v in b['files'].items()}} for b in S['builds'].values()])

def h_set(key):
    def fn(h, q):
        S[key] = h.json()
        h.send(200, '')
    return fn

ID, SEG = r'([0-9a-fA-F-]{36})', r'([^/]+)'
ROUTES = [
    ('GET', r'/api/accounts/me', h_me, False), ('GET', r'/api/accounts/really-me', h_really_me, False),
    ('GET', r'/api/accounts/oss', lambda h, q: h.send(200, account(None, True)), False),
    ('POST', r'/api/builds/?', h_create, True), ('PUT', r'/api/builds/?', h_create_oss, False),
    ('DELETE', r'/api/tokens/' + SEG, h_del_token, False),
    ('PUT', r'/api/builds/%s/(dependencies|licenses|vulnerabilities|metadata|poms)' % ID, h_upload, True),
    ('POST', r'/api/builds/%s/start' % ID, h_start, True), ('GET', r'/api/builds/' + ID, h_status, True),
    ('GET', r'/api/builds/%s/thresholds' % ID, h_thresholds, True),
    ('GET', r'/api/reports/%s/full' % SEG, h_full, True), ('POST', r'/api/reports/%s/outcome' % SEG, h_outcome, True),
    ('POST', r'/api/projects/%s/publish' % SEG, h_publish, True),
    ('POST', r'/api/reports/%s/bible' % SEG, h_bible_start, True),
    ('GET', r'/api/reports/%s/bible/%s' % (SEG, SEG), h_bible_status, True),
    ('GET', r'/api/reports/%s/(pdf|sbom\.csv|sbom-cdx\.json|sbom-cdx\.xml|bible|bible\.pdf)' % SEG, h_document, True),
    ('POST', r'/api/artifacts/(bysha1|byname)', h_artifacts, True),
    ('POST', r'/api/licenses/identify', h_identify, True),
    ('GET', r'/api/dependency/%s/%s/%s/next' % (SEG, SEG, SEG), h_next, True),
    ('GET', r'(?:/api)?/proxy/retirejs/repository/jsrepository\.json', h_retire, False),
    ('GET', r'/auth_cli\.html', h_website, False),
    ('GET', r'/_test/builds', h_builds, False),
    ('POST', r'/_test/features', h_set('features'), False), ('POST', r'/_test/account-config', h_set('config'), False),
]

def load(d, jar):
    global VERS, ARTS, RETIRE
    rd = lambda n, default: json.load(open(os.path.join(d, n))) if os.path.exists(os.path.join(d, n)) else default
    tp = os.path.join(d, 'tokens.txt')
    S['tokens'] = {l.strip() for l in open(tp) if l.strip() and not l.startswith('#')} if os.path.exists(tp) else set()
    VERS, ARTS = rd('versions.json', {}), rd('artifacts.json', [])
    for f in sorted(glob.glob(os.path.join(d, 'advisories', '**', '*.json'), recursive=True)):
        data = json.load(open(f))
        ADV.extend(cleanup(a) for a in (data if isinstance(data, list) else [data]))
    jar = jar or next(iter(glob.glob(os.path.expanduser(
        '~/.m2/repository/com/h3xstream/retirejs/retirejs-core/3.0.4/retirejs-core-3.0.4.jar'))), None)
    if jar:
        with zipfile.ZipFile(jar) as z:
            RETIRE = z.read(next(n for n in z.namelist() if n.endswith('repository.json')))

def main():
    global DELAY
    ap = argparse.ArgumentParser(description='Stand-in for the remote analysis service (local runs and tests only)')
    ap.add_argument('--port', type=int, default=0)
    ap.add_argument('--data', required=True)
    ap.add_argument('--retire-jar')
    ap.add_argument('--delay', type=float, default=0.0)
    a = ap.parse_args()
    DELAY = a.delay
    load(a.data, a.retire_jar)
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    srv.daemon_threads = True
    print('listening on %d' % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == '__main__':
    main()
