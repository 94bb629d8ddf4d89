#!/usr/bin/env python3
"""Does the Android build's part that Maven has no plugin for (run by exec-maven-plugin at generate-sources).

1. Puts each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes).
2. Compiles src/main/res with every AAR's res through Debian's aapt (v1) into target/resources.apk and the
   R classes of the libraries (target/generated-sources/aapt); the app's own R is the committed R.java, and the
   build fails if aapt gives any of its ids another value.
3. Writes com/android/tools/test_config.properties, which tells Robolectric where the manifest and resources are.
Usage: android.py BUILD_DIR
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.ralvivel.user'
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.abspath(sys.argv[1])


def aar_list(scope):
    with open(os.path.join(OUT, f'aars-{scope}.txt')) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('/') or name.endswith('module-info.class') or name.startswith('META-INF/versions/'):
                continue
            if name.startswith('META-INF/') and not name.endswith('.kotlin_module'):
                continue
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with z.open(name) as src, open(target, 'wb') as dst:
                shutil.copyfileobj(src, dst)


def rewrite_res(res):
    """aapt v1 can't read three forms that newer libraries use."""
    for folder in os.listdir(res):
        for fname in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, fname)
            if not fname.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as f:
                text = new = f.read()
            if folder.startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
                new = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def unpack(aar, classes_dir):
    """Unpacks an AAR once; returns (its res folder or None, its package if its R.txt has entries)."""
    dest = os.path.join(OUT, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(dest):
        tmp = dest + '.tmp'
        shutil.rmtree(tmp, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(tmp)
        if os.path.isdir(os.path.join(tmp, 'res')):
            rewrite_res(os.path.join(tmp, 'res'))
        os.rename(tmp, dest)
    jars = [os.path.join(dest, 'classes.jar')]
    libs = os.path.join(dest, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.isfile(jar):
            extract_jar(jar, classes_dir)
    res = os.path.join(dest, 'res')
    package = None
    rtxt = os.path.join(dest, 'R.txt')
    if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
        with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
    return (res if os.path.isdir(res) else None), package


def run(cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    noise = ('entry count inconsistent', 'is beyond type entryCount', 'Invalid ID 0x00000000')
    for line in (p.stdout + p.stderr).splitlines():
        if not any(n in line for n in noise):
            print(line)
    if p.returncode:
        sys.exit(f'failed: {" ".join(cmd[:3])} ... (exit {p.returncode})')


def lstar_apk():
    """androidx.core uses android:lStar (API 31), which Debian's framework-res lacks: a one-attribute 'android'."""
    d = os.path.join(OUT, 'lstar')
    os.makedirs(os.path.join(d, 'res', 'values'), exist_ok=True)
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(d, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    apk = os.path.join(d, 'lstar.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
         '-S', os.path.join(d, 'res'), '-I', FRAMEWORK, '-F', apk])
    return apk


def ids(java):
    """{(class, name): value} of an R.java."""
    result, cls = {}, None
    for line in java.splitlines():
        m = re.search(r'static final class (\w+)', line)
        if m:
            cls = m.group(1)
            continue
        for name, value in re.findall(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line):
            result[(cls, name)] = int(value, 16)
    return result


def main():
    classes, test_classes = os.path.join(OUT, 'classes'), os.path.join(OUT, 'test-classes')
    runtime = aar_list('runtime')
    res_dirs, packages = [], []
    for aar in runtime:
        res, package = unpack(aar, classes)
        if res:
            res_dirs.append(res)
        if package and package != PACKAGE and package not in packages:
            packages.append(package)
    for aar in aar_list('test'):
        if aar not in runtime:
            unpack(aar, test_classes)

    gen = os.path.join(OUT, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['-I', FRAMEWORK, '-I', lstar_apk(), '--extra-packages', ':'.join(packages),
            '-J', gen, '-F', os.path.join(OUT, 'resources.apk')]
    run(cmd)

    app_r = os.path.join(gen, *PACKAGE.split('.'), 'R.java')
    with open(app_r) as f:
        made = ids(f.read())
    with open(os.path.join(BASE, 'src', 'main', 'java', *PACKAGE.split('.'), 'R.java')) as f:
        committed = ids(f.read())
    wrong = [f'R.{c}.{n}: committed 0x{v:08x}, aapt {"0x%08x" % made[(c, n)] if (c, n) in made else "none"}'
             for (c, n), v in sorted(committed.items()) if made.get((c, n)) not in (None, v)]
    if wrong:
        sys.exit('aapt gave committed resource ids other values:\n' + '\n'.join(wrong))
    os.remove(app_r)  # the committed R.java is compiled instead

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.join(BASE, "src", "main", "AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.join(OUT, "resources.apk")}\n'
                f'android_custom_package={PACKAGE}\n')


if __name__ == '__main__':
    main()
