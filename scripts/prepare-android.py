#!/usr/bin/env python3
"""
Prepares the Android parts of the Maven build, run by exec-maven-plugin after Maven has copied the AARs
into target/aar. It puts each library's classes on the class path (target/classes), makes the
libraries' resources readable by Debian's aapt 1, pins each resource the app defines to its id in
the committed R.java (res/values/public.xml), compiles all resources with aapt into
target/app-resources.apk, writes one R class per library package, and tells Robolectric where the
compiled resources and the manifest are (com/android/tools/test_config.properties).
"""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..'))
TARGET = os.path.join(ROOT, 'target')
APP_RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_R = os.path.join(ROOT, 'src/main/java/com/cyromex/zingodelivery/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.cyromex.zingodelivery'


def unpack_classes(aars):
    out = os.path.join(TARGET, 'classes')
    os.makedirs(out, exist_ok=True)
    for aar in aars:
        for jar in [os.path.join(aar, 'classes.jar')] + glob.glob(os.path.join(aar, 'libs/*.jar')):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    for name in z.namelist():
                        if name.endswith('.class') and not name.startswith('META-INF') \
                                and name != 'module-info.class':
                            z.extract(name, out)


def fix_library_res(aar, dest):
    """The three textual fixes that aapt 1 needs to read these libraries' resources."""
    shutil.copytree(os.path.join(aar, 'res'), dest)
    for path in glob.glob(os.path.join(dest, '*/*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith('values'):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'(<declare-styleable.*?</declare-styleable>)',
                          lambda m: re.sub(r'<attr [^>]*name="android:[^>]*>',
                                           lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)),
                                           m.group(1)), text, flags=re.S)
        elif folder.startswith('layout'):
            text = text.replace('"@id/', '"@+id/')
        with open(path, 'w', encoding='utf-8') as f:
            f.write(text)


def committed_ids():
    ids, kind = {}, None
    with open(APP_R, encoding='utf-8') as f:
        for line in f:
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r'static final int (\w+) = (-?\d+);', line)
            if m and kind != 'styleable':
                ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def app_resources():
    """(type, name) of every resource that src/main/res defines."""
    found = set()
    for path in glob.glob(os.path.join(APP_RES, '*/*')):
        folder = os.path.basename(os.path.dirname(path)).split('-')[0]
        name = os.path.basename(path).split('.')[0]
        if folder != 'values':
            found.add((folder, name))
        if path.endswith('.xml'):
            with open(path, encoding='utf-8') as f:
                text = f.read()
            found.update(('id', i) for i in re.findall(r'"@\+id/(\w+)"', text))
            if folder == 'values':
                for el in ET.fromstring(text).iter():
                    kind = el.get('type') if el.tag == 'item' else el.tag
                    kind = {'string-array': 'array', 'integer-array': 'array'}.get(kind, kind)
                    if el.get('name') and kind in ('string', 'color', 'dimen', 'style', 'plurals',
                                                   'array', 'attr', 'id', 'bool', 'integer'):
                        if not el.get('name').startswith('android:'):
                            found.add((kind, el.get('name')))
    return found


def write_pins(dest):
    ids = committed_ids()
    pins, id_items = [], []
    for kind, name in sorted(app_resources()):
        key = (kind, name.replace('.', '_'))
        if key in ids:
            pins.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[key]))
            if kind == 'id':
                id_items.append('    <item type="id" name="%s"/>' % name)
    os.makedirs(os.path.join(dest, 'values'), exist_ok=True)
    for file_name, rows in (('public.xml', pins), ('pinned_ids.xml', id_items)):
        with open(os.path.join(dest, 'values', file_name), 'w', encoding='utf-8') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n'
                    % '\n'.join(rows))


def unpack_aars():
    aars = []
    for archive in sorted(glob.glob(os.path.join(TARGET, 'aar/*.aar'))):
        folder = archive[:-4]
        if not os.path.isdir(folder):
            with zipfile.ZipFile(archive) as z:
                z.extractall(folder)
        aars.append(folder)
    return aars


def main():
    aars = unpack_aars()
    unpack_classes(aars)
    lib_res_root = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(lib_res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in aars:
        package = ET.parse(os.path.join(aar, 'AndroidManifest.xml')).getroot().get('package')
        if os.path.isdir(os.path.join(aar, 'res')) and os.listdir(os.path.join(aar, 'res')):
            dest = os.path.join(lib_res_root, os.path.basename(aar))
            fix_library_res(aar, dest)
            res_dirs.append(dest)
            packages.append(package)
    pins = os.path.join(TARGET, 'pinned-res')
    shutil.rmtree(pins, ignore_errors=True)
    write_pins(pins)
    r_out = os.path.join(TARGET, 'aapt-r')
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-J', r_out, '-F', os.path.join(TARGET, 'app-resources.apk'), '-S', pins, '-S', APP_RES]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    generated = glob.glob(os.path.join(r_out, '**/R.java'), recursive=True)[0]
    with open(generated, encoding='utf-8') as f:
        r_text = f.read()
    gen_root = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(gen_root, ignore_errors=True)
    for package in sorted(set(packages) - {APP_PACKAGE}):
        folder = os.path.join(gen_root, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write(re.sub(r'^package [\w.]+;', 'package %s;' % package, r_text, count=1, flags=re.M))
    config = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (os.path.join(TARGET, 'app-resources.apk'), MANIFEST, APP_PACKAGE))


if __name__ == '__main__':
    main()
