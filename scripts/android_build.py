#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Maven puts no AAR on a class path: the AARs that maven-dependency-plugin copied into target/aars
are unpacked here, their classes.jar (and libs/*.jar) extracted into target/classes (test-only ones
into target/test-classes). Debian's aapt then makes R for the app and for every AAR's package from
src/main/res and the AARs' res, and the resource APK that Robolectric reads through
com/android/tools/test_config.properties.
"""
import glob, os, re, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def extract_jar(data, out):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.endswith('/') and name != 'META-INF/MANIFEST.MF':
                jar.extract(name, out)


def unpack(kind, classes):
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', kind, '*.aar'))):
        folder = os.path.join(TARGET, 'aars', 'unpacked', os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        for jar in [os.path.join(folder, 'classes.jar')] + glob.glob(os.path.join(folder, 'libs', '*.jar')):
            if os.path.exists(jar):
                extract_jar(jar, classes)
        res = os.path.join(folder, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        with open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def main():
    res_dirs, packages = unpack('main', os.path.join(TARGET, 'classes'))
    unpack('test', os.path.join(TARGET, 'test-classes'))
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    resources = os.path.join(TARGET, 'app-resources.ap_')
    generated = os.path.join(TARGET, 'generated-sources', 'aapt')
    os.makedirs(generated, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
               '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '-J', generated, '-F', resources]
    if packages:
        command += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(command, check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.creator\n'
                % (manifest, resources))


if __name__ == '__main__':
    sys.exit(main())
