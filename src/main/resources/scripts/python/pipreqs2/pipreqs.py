"""Writes requirements.txt in the given folder (default: the current one), one line per
third-party module imported by the .py files under it.

Runs on python 2.7 and 3 with the standard library alone. Modules listed in the 'stdlib' file
beside this script, built-in modules and the folder's own modules are left out; the 'mapping'
file, with lines 'import_name:package_name', turns import names into package names.
"""
import ast
import io
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SKIPPED_FOLDERS = set(['.git', '.hg', '.svn', '.tox', '__pycache__', 'env', 'venv'])


def read_lines(name):
    with io.open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [line.strip() for line in f if line.strip() and not line.startswith('#')]


def scan(folder):
    imported, local = set(), set()
    for root, dirs, files in os.walk(folder):
        dirs[:] = [d for d in dirs if d not in SKIPPED_FOLDERS]
        local.update(dirs)
        for name in files:
            if not name.endswith('.py'):
                continue
            local.add(name[:-3])
            try:
                with open(os.path.join(root, name), 'rb') as f:
                    tree = ast.parse(f.read())
            except (SyntaxError, ValueError, TypeError):
                continue
            for node in ast.walk(tree):
                if isinstance(node, ast.Import):
                    imported.update(alias.name.split('.')[0] for alias in node.names)
                elif isinstance(node, ast.ImportFrom) and node.module and not node.level:
                    imported.add(node.module.split('.')[0])
    return imported, local


def main(folder):
    stdlib = set(read_lines('stdlib')) | set(sys.builtin_module_names)
    stdlib |= set(getattr(sys, 'stdlib_module_names', ()))
    mapping = dict(line.split(':', 1) for line in read_lines('mapping'))
    imported, local = scan(folder)
    packages = set(mapping.get(m, m) for m in imported - stdlib - local)
    with io.open(os.path.join(folder, 'requirements.txt'), 'w', encoding='utf-8') as f:
        for package in sorted(packages, key=lambda p: p.lower()):
            f.write(u'%s\n' % package)


if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else '.')
