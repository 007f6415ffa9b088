// Android build steps Maven lacks, run by gmavenplus at generate-sources:
// AAR classes onto the class paths, aapt (Debian's, v1) over the app's and the libraries'
// resources, the library R classes, a check of the committed R.java, and Robolectric's config.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = project.properties['android.jar']
def appPackage = 'com.cynoro.tasks'

// ---- 1. AARs: unpack once, put classes.jar (with libs/*.jar merged) on the class path ----
def resDirs = []
def extraPackages = [] as LinkedHashSet
def rTxts = [:]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists()) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { ZipEntry e ->
                def out = new File(dir, e.name)
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        // aapt v1 doesn't know aapt2's <id name="x"/> shorthand.
        new File(dir, 'res').with { res ->
            if (res.exists()) res.eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    def text = f.text
                    def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                    if (fixed != text) f.text = fixed
                }
            }
        }
        def classes = new File(dir, 'classes.jar')
        def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
        if (!classes.exists() || libs) {
            def merged = new File(dir, 'classes-merged.jar')
            def seen = [] as Set
            new ZipOutputStream(merged.newOutputStream()).withCloseable { zos ->
                ([classes] + libs).findAll { it.exists() }.each { jar ->
                    new ZipFile(jar).withCloseable { zip ->
                        zip.entries().each { ZipEntry e ->
                            if (e.directory || !seen.add(e.name)) return
                            zos.putNextEntry(new ZipEntry(e.name))
                            zos << zip.getInputStream(e)
                            zos.closeEntry()
                        }
                    }
                }
            }
        }
        stamp.text = 'ok'
    }
    def merged = new File(dir, 'classes-merged.jar')
    a.file = merged.exists() ? merged : new File(dir, 'classes.jar')
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler

    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    def hasRes = res.exists() && res.listFiles()
    if (hasRes || (rTxt.exists() && rTxt.length() > 0)) {
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        extraPackages << pkg
        if (rTxt.exists()) rTxts[pkg] = rTxt
    }
    if (hasRes) resDirs << res
}

// ---- 2. The manifest aapt compiles: the app's, plus the activity Compose UI tests start ----
def manifestDir = new File(target, 'android/manifest')
manifestDir.mkdirs()
def manifest = new File(manifestDir, 'AndroidManifest.xml')
manifest.text = new File(base, 'src/main/AndroidManifest.xml').text.replace('</application>',
        '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>')

// ---- 3. aapt ----
def gen = new File(target, 'generated-sources/aapt')
gen.deleteDir()
gen.mkdirs()
def apk = new File(target, 'android/resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', frameworkRes, '-F', apk.path, '-J', gen.path,
               '-S', new File(base, 'src/main/res').path]
resDirs.each { command += ['-S', it.path] }
command += ['--extra-packages', extraPackages.join(':')]
def dropped = [] as Set
while (true) {
    def proc = command.execute()
    def err = new StringBuffer()
    proc.consumeProcessErrorStream(err)
    proc.inputStream.text
    if (proc.waitFor() == 0) break
    // Attributes newer than framework-res.apk (API 29), such as android:lStar: drop them.
    def missing = (err =~ /unable to find attribute android:(\w+)/).collect { it[1] } - dropped
    if (!missing) throw new IllegalStateException("aapt failed:\n$err")
    missing.each { attr ->
        dropped << attr
        resDirs.each { res ->
            res.eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.text.contains("android:$attr\"")) {
                    f.text = f.text.replaceAll(/\s*<attr name="android:$attr"\s*\/>/, '')
                }
            }
        }
    }
}

// ---- 4. Library R fields aapt didn't generate (dropped attributes) come from R.txt ----
rTxts.each { pkg, rTxt ->
    def rJava = new File(gen, pkg.replace('.', '/') + '/R.java')
    if (!rJava.exists()) return
    def text = rJava.text
    rTxt.eachLine { line ->
        def m = line =~ /^int (\w+) (\w+) (\S+)$/
        if (!m) return
        def (type, name, value) = [m[0][1], m[0][2], m[0][3]]
        if (text =~ /\b$name\s*=/) return
        text = text.replaceFirst(/(public static final class $type \{)/,
                "\$1\n        public static final int $name = $value;")
    }
    rJava.text = text
}

// ---- 5. The committed R.java must agree with the resources ----
def appR = new File(gen, appPackage.replace('.', '/') + '/R.java')
def generatedR = new File(target, 'android/R.generated.java')
generatedR.delete()
appR.renameTo(generatedR)
def fields = { String src ->
    def out = [:]
    def type = null
    src.eachLine { line ->
        def c = line =~ /class (\w+) \{/
        if (c) type = c[0][1]
        def f = line =~ /int (\w+)\s*=\s*(0x[0-9a-fA-F]+)/
        if (f && type) out["$type.${f[0][1]}"] = f[0][2].toLowerCase()
    }
    out
}
def actual = fields(generatedR.text)
def wrong = fields(new File(base, 'src/main/java/com/cynoro/tasks/R.java').text).findAll { k, v -> actual[k] != v }
if (wrong) {
    throw new IllegalStateException('committed R.java disagrees with the resources (pin ids in res/values/public.xml): ' +
            wrong.collect { k, v -> "$k: committed $v, aapt ${actual[k]}" }.join(', '))
}
project.addCompileSourceRoot(gen.path)

// ---- 6. Robolectric reads the binary manifest and resources from here ----
def testClasses = new File(target, 'test-classes/com/android/tools')
testClasses.mkdirs()
new File(testClasses, 'test_config.properties').text = """\
android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=$appPackage
"""
