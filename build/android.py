#!/usr/bin/env python3
"""Android steps of the Maven build (run in generate-sources by pom.xml).

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-scope AARs: target/test-classes),
   renaming META-INF/*.kotlin_module per AAR so that top-level functions of same-named modules survive.
2. Runs Debian's aapt over src/main/res and every AAR's res/ (patched for aapt v1): R.java of the app,
   R.txt and resources.ap_ (read by Robolectric), then an R.java per library package from its R.txt.
3. Copies src/main/java less the files not yet brought into the build (argv[2]) to target/src-main.
4. Writes Robolectric's test_config.properties.
Usage: android.py FRAMEWORK_RES_APK "EXCLUDED FILES"
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, 'target')
FRAMEWORK = sys.argv[1]
EXCLUDED = set(sys.argv[2].split()) if len(sys.argv) > 2 else set()
APP_PACKAGE = 'app.tvplus.streaming'


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))


def unpack(aar, name, classes_dir):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar_path = os.path.join(T, 'aar', 'jars', name + '-' + os.path.basename(entry))
                with open(jar_path, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar_path) as jar:
                    for member in jar.namelist():
                        if member.endswith('/') or member.startswith('META-INF/') and not member.endswith('.kotlin_module'):
                            continue
                        target = member
                        if member.endswith('.kotlin_module'):
                            target = 'META-INF/%s-%s' % (name, os.path.basename(member))
                        dest = os.path.join(classes_dir, target)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, 'wb') as f:
                            f.write(jar.read(member))
        res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        r_txt = z.read('R.txt').decode() if 'R.txt' in z.namelist() else ''
        if res:
            z.extractall(os.path.join(T, 'aar', 'res', name), res)
    return package, r_txt, bool(res)


def patch_res(res_dir, known_attrs):
    unknown = lambda m: m.group(1) not in known_attrs
    for root, _, files in os.walk(res_dir):
        for fn in files:
            if not fn.endswith('.xml'):
                continue
            path = os.path.join(root, fn)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name=', '<item type="id" name=', text)
            lines = [l for l in new.split('\n')
                     if not any(unknown(m) for m in re.finditer(r'name="android:(\w+)"', l))]
            new = '\n'.join(lines)
            new = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown(m) else m.group(0), new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def library_r(package, r_txt, values):
    by_type = {}
    for line in r_txt.splitlines():
        parts = line.split(' ', 3)
        if len(parts) < 3 or (parts[1], parts[2]) not in values:
            continue
        by_type.setdefault(parts[1], []).append('    public static %s %s = %s;' % (
            parts[0], parts[2], values[(parts[1], parts[2])]))
    body = ''.join('  public static final class %s {\n%s\n  }\n' % (t, '\n'.join(f)) for t, f in by_type.items())
    d = os.path.join(T, 'generated-sources', 'r', *package.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def main():
    main_aars = set(os.listdir(os.path.join(T, 'aar', 'main')))
    all_dir = os.path.join(T, 'aar', 'all')
    for d in ('res', 'jars'):
        shutil.rmtree(os.path.join(T, 'aar', d), ignore_errors=True)
        os.makedirs(os.path.join(T, 'aar', d))
    libraries, res_dirs = [], []
    for fn in sorted(os.listdir(all_dir)):
        name = fn[:-4]
        classes = os.path.join(T, 'classes' if fn in main_aars else 'test-classes')
        package, r_txt, has_res = unpack(os.path.join(all_dir, fn), name, classes)
        libraries.append((package, r_txt))
        if has_res:
            res_dirs.append(os.path.join(T, 'aar', 'res', name, 'res'))
    attrs = framework_attrs()
    for d in res_dirs:
        patch_res(d, attrs)
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(T, 'r-txt'), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-J', gen, '--output-text-symbols', os.path.join(T, 'r-txt'), '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    values = {}
    for line in open(os.path.join(T, 'r-txt', 'R.txt')):
        parts = line.rstrip('\n').split(' ', 3)
        values[(parts[1], parts[2])] = parts[3].strip()
    for package, r_txt in libraries:
        if package != APP_PACKAGE and r_txt:
            library_r(package, r_txt, values)

    src, dst = os.path.join(BASE, 'src', 'main', 'java'), os.path.join(T, 'src-main')
    shutil.rmtree(dst, ignore_errors=True)
    prefix = os.path.join(src, 'app', 'tvplus', 'streaming') + os.sep
    shutil.copytree(src, dst, ignore=lambda d, names: [n for n in names
                                                        if os.path.join(d, n).replace(prefix, '') in EXCLUDED])

    conf = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    open(os.path.join(conf, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
            os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), os.path.join(T, 'resources.ap_'),
            APP_PACKAGE))


main()
