// Android glue for a plain Maven build, run in-process by gmavenplus (binds: project, session, log).
//  1. Resolves <dependencies> + the never-active profile "android-dependencies" as ONE graph with Maven's
//     own resolver; a dependency whose .jar is missing is retried as .aar (Gradle-made POMs name AARs without
//     <type>); duplicate G:A (jar/aar keys) keep the highest version.
//  2. Unpacks each AAR (classes.jar, libs/, res/, R.txt, manifest) and REPLACES the project's resolved
//     artifacts, so kotlinc, javac and surefire all see classes.jar files as ordinary jars.
//  3. Merges the AAR manifests into the app manifest; runs aapt v1 on app res + AAR res into one
//     resource APK; checks the hand-written app R.java against aapt's R.txt; writes an R class for
//     every AAR package (ids from the final table); writes Robolectric's test_config.properties.
import groovy.xml.XmlNodePrinter
import groovy.xml.XmlParser
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.Exclusion
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.apache.maven.artifact.versioning.ComparableVersion

def props = project.properties
def prop = { String k, String d -> (session.userProperties.getProperty(k) ?: props.getProperty(k) ?: d).trim() }
def base = project.basedir
def out = new File(project.build.directory, 'android')
out.mkdirs()
def fail = { String msg -> throw new org.apache.maven.plugin.MojoFailureException(msg) }
def interp = { String s -> s?.replaceAll(/\$\{([^}]+)\}/) { all, k -> props.getProperty(k) ?: all } }

// ---------- 1. resolve ----------
RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def extOf = { String t -> t == 'aar' ? 'aar' : (t == 'pom' ? 'pom' : 'jar') }
def toDep = { d, boolean managed ->
    new Dependency(new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: (d.type == 'test-jar' ? 'tests' : ''),
            extOf(d.type), interp(d.version)), managed ? (d.scope ?: null) : (d.scope ?: 'compile'), managed ? null : (d.optional as boolean),
            (d.exclusions ?: []).collect { new Exclusion(it.groupId, it.artifactId, '*', '*') })
}
def profile = project.model.profiles.find { it.id == 'android-dependencies' }
def roots = (project.dependencies + (profile?.dependencies ?: [])).collect { toDep(it, false) }
def managed = []
(project.dependencyManagement?.dependencies ?: []).each { d ->
    if (d.scope == 'import') return
    managed << toDep(d, true)                       // as declared
    ['jar', 'aar'].each { e ->                      // and for the other packaging, so versions apply to both
        if (e != extOf(d.type)) managed << new Dependency(new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '', e, interp(d.version)), d.scope ?: null)
    }
}
// Gradle keeps e.g. all androidx.lifecycle artifacts on one version (module-metadata constraints that Maven
// ignores); emulate it: pin every artifact of the groups in android.alignGroups to the highest version seen
// in the graph, and collect again until nothing moves.
def alignGroups = prop('android.alignGroups', '').split(/[\s,]+/).findAll { it } as Set
def explicitlyManaged = managed.collect { "${it.artifact.groupId}:${it.artifact.artifactId}" } as Set
def aligned = [:]   // G:A -> version
def nodes
for (int round = 0; ; round++) {
    def extra = aligned.collectMany { ga, v -> def (g, a) = ga.split(':'); ['jar', 'aar'].collect { new Dependency(new DefaultArtifact(g, a, '', it, v), null) } }
    def root
    try { root = repoSystem.collectDependencies(rs, new CollectRequest(roots, managed + extra, repos)).root }
    catch (e) { def c = e; def m = []; while (c) { m << c.message; c = c.cause }; fail("android.groovy: dependency collection failed: ${m.join(" <- ")}") }
    nodes = []
    def walk; walk = { n -> nodes << n; n.children.each { walk(it) } }   // pre-order, like Maven's class path order
    walk(root)
    def max = [:]
    nodes.findAll { it.dependency != null && it.artifact.groupId in alignGroups }.each { n ->
        def g = n.artifact.groupId
        if (max[g] == null || new ComparableVersion(n.artifact.version) > new ComparableVersion(max[g])) max[g] = n.artifact.version
    }
    def next = new LinkedHashMap(aligned)
    nodes.findAll { it.dependency != null && it.artifact.groupId in alignGroups }.each { n ->
        def ga = "${n.artifact.groupId}:${n.artifact.artifactId}"
        if (!(ga in explicitlyManaged)) next[ga] = max[n.artifact.groupId]
    }
    if (next == aligned) break
    if (round > 5) fail("android.groovy: version alignment does not settle: ${next}")
    aligned = next
}
def scopeRank = [compile: 4, provided: 3, runtime: 2, test: 1, system: 0]
def chosen = new LinkedHashMap()   // G:A:classifier -> [node..]
nodes.findAll { it.dependency != null && it.artifact.extension != 'pom' }.each { n ->
    def a = n.artifact
    def k = "${a.groupId}:${a.artifactId}:${a.classifier}"
    def cur = chosen[k]
    if (cur == null) { chosen[k] = [artifact: a, scope: n.dependency.scope]; return }
    if (new ComparableVersion(a.version) > new ComparableVersion(cur.artifact.version)) cur.artifact = a
    if (scopeRank[n.dependency.scope] > scopeRank[cur.scope]) cur.scope = n.dependency.scope
}
def resolveFile = { a ->
    try { return repoSystem.resolveArtifact(rs, new ArtifactRequest(a, repos, null)).artifact }
    catch (ArtifactResolutionException e) {
        if (a.extension != 'jar') throw e
        return repoSystem.resolveArtifact(rs, new ArtifactRequest(
                new DefaultArtifact(a.groupId, a.artifactId, a.classifier, 'aar', a.version), repos, null)).artifact
    }
}
// AAR res/ is written for aapt2; these rewrites let Debian's aapt v1 (linking against the API 29 framework) take it.
def stripLStar = prop('android.stripLStar', 'false') == 'true'   // only needed when linking against API < 31
def aapt1Compat = { String xml ->
    xml = xml.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')   // aapt2-only <id> tag
    stripLStar ? xml.replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '').replaceAll(/\s+android:lStar="[^"]*"/, '') : xml
}
def jarHandler = new DefaultArtifactHandler('jar'); jarHandler.addedToClasspath = true; jarHandler.language = 'java'
def mavenArtifacts = new LinkedHashSet()
def aars = []   // [ga, dir, pkg]
chosen.each { k, c ->
    def a
    try { a = resolveFile(c.artifact) } catch (e) { fail("android.groovy: cannot resolve ${c.artifact}: ${e.message}") }
    def entries = []
    if (a.extension == 'aar') {
        def dir = new File(out, "aar/${a.groupId}/${a.artifactId}-${a.version}")
        def stamp = new File(dir, '.unpacked')
        if (!stamp.exists() || stamp.text != "stripLStar=${stripLStar}") {
            dir.deleteDir(); dir.mkdirs()
            new ZipFile(a.file).withCloseable { z ->
                z.entries().each { en ->
                    if (en.directory) return
                    def n = en.name
                    if (n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml' || n.startsWith('res/') || n.startsWith('libs/') || n.startsWith('assets/')) {
                        def f = new File(dir, n); f.parentFile.mkdirs()
                        if (n.startsWith('res/') && n.endsWith('.xml')) f.setText(aapt1Compat(z.getInputStream(en).getText('UTF-8')), 'UTF-8')
                        else f.withOutputStream { os -> os << z.getInputStream(en) }
                    }
                }
            }
            stamp.text = "stripLStar=${stripLStar}"
        }
        if (new File(dir, 'classes.jar').exists()) entries << [a.artifactId, new File(dir, 'classes.jar')]
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { entries << ["${a.artifactId}-libs-${it.name}", it] }
        def mf = new File(dir, 'AndroidManifest.xml')
        def pkg = mf.exists() ? new XmlSlurper().parse(mf).@package.text() : ''
        aars << [ga: "${a.groupId}:${a.artifactId}", dir: dir, pkg: pkg, scope: c.scope]
    } else {
        entries << [a.artifactId, a.file]
    }
    entries.each { aid, f ->
        def ma = new org.apache.maven.artifact.DefaultArtifact(a.groupId, aid, a.version, c.scope, 'jar', a.classifier ?: null, jarHandler)
        ma.file = f; ma.resolved = true
        mavenArtifacts << ma
    }
}
project.setResolvedArtifacts(mavenArtifacts)
new File(out, 'classpath.txt').text = mavenArtifacts.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope}  ${it.file}" }.join('\n') + '\n'
log.info("android.groovy: ${mavenArtifacts.size()} class path entries (${aars.size()} AARs)")

// ---------- 2. manifest ----------
def appManifestFile = new File(base, prop('android.manifest', 'src/main/AndroidManifest.xml'))
def parser = { new XmlParser(false, false) }
def manifest = parser().parse(appManifestFile)
def appPkg = manifest.@package
def app = manifest.application[0]
def nameOf = { n -> n.attribute('android:name') }
if (prop('android.mergeManifests', 'true') == 'true') {
    aars.each { lib ->   // test-scoped AARs too: the merged manifest only feeds aapt + Robolectric
        def mf = new File(lib.dir, 'AndroidManifest.xml')
        if (!mf.exists()) return
        def lm = parser().parse(new StringReader(mf.getText('UTF-8').replace('${applicationId}', appPkg)))
        lm.attributes().findAll { k, v -> k.startsWith('xmlns:') && manifest.attribute(k) == null }.each { k, v -> manifest.attributes()[k] = v }
        lm.'uses-permission'.each { p -> if (!manifest.'uses-permission'.any { nameOf(it) == nameOf(p) }) manifest.children().add(0, p) }
        lm.application[0]?.children()?.each { c ->
            def same = app.children().find { it instanceof Node && it.name() == c.name() && nameOf(it) == nameOf(c) }
            if (same == null) app.append(c)
            else c.children().each { cc -> if (!same.children().any { it instanceof Node && it.name() == cc.name() && nameOf(it) == nameOf(cc) }) same.append(cc) }
        }
    }
}
def mergedManifest = new File(out, 'AndroidManifest.xml')
mergedManifest.withWriter('UTF-8') { w -> w << '<?xml version="1.0" encoding="utf-8"?>\n'; new XmlNodePrinter(new PrintWriter(w), '  ').print(manifest) }

// ---------- 3. aapt ----------
def resDirs = [new File(base, prop('android.res', 'src/main/res'))] +
        aars.collect { new File(it.dir, 'res') }.findAll { it.isDirectory() && it.list().length > 0 }
def apk = new File(out, 'resources.ap_')
def genDir = new File(out, 'aapt-R')   // aapt's own R.java output: kept for reference, never compiled
genDir.mkdirs()
// android.frameworkRes: a file, or G:A:V of a jar/apk that holds resources.arsc (e.g. android-all 14)
def fw = prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk')
if (fw ==~ /[^\/:]+:[^\/:]+:[^\/:]+/) {
    def (g, a, v) = fw.split(':')
    fw = repoSystem.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, '', 'jar', v), repos, null)).artifact.file.path
}
def cmd = [prop('android.aapt', 'aapt'), 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest.path, '-I', fw,
           '-J', genDir.path, '-F', apk.path, '--output-text-symbols', out.path,
           '--min-sdk-version', prop('android.minSdk', '24'), '--target-sdk-version', prop('android.targetSdk', '35')] +
        resDirs.collectMany { ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def proc = cmd.execute(null, base)
def sout = new StringBuffer(), serr = new StringBuffer()
proc.waitForProcessOutput(sout, serr)
if (proc.exitValue() != 0) fail("aapt failed (${proc.exitValue()}):\n${serr}\n${sout}\ncommand: ${cmd.join(' ')}")
if (serr.toString().trim()) log.debug("aapt: " + serr)

// final symbols: "type name" -> line
def finalSyms = [:]
new File(out, 'R.txt').eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) finalSyms["${m[0][2]} ${m[0][3]}"] = [jt: m[0][1], value: m[0][4]]
}
// check the hand-written app R.java against the table
def rJava = new File(base, prop('android.rJava', "src/main/java/${appPkg.replace('.', '/')}/R.java"))
if (rJava.exists()) {
    def cls = null, bad = []
    rJava.eachLine { l ->
        def c = l =~ /class\s+(\w+)\s*\{/
        if (c && c[0][1] != 'R') cls = c[0][1]
        (l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/).each { all, name, v ->
            def f = finalSyms["${cls} ${name}"]
            // a name the res doesn't hold yet is let through (nothing may read it); a different id fails
            if (f != null && Long.decode(f.value) != Long.decode(v)) bad << "${cls}.${name}=${v} but table has ${f.value}"
        }
    }
    if (bad) fail("hand-written ${rJava} disagrees with the resource table (pin ids in res/values/public.xml):\n  " + bad.join('\n  '))
}
// R classes for the AAR packages
def rDir = new File(project.build.directory, 'generated-sources/android-r')
rDir.deleteDir()
def byPkg = [:].withDefault { new LinkedHashSet() }
aars.each { lib ->
    def rt = new File(lib.dir, 'R.txt')
    if (!lib.pkg || lib.pkg == appPkg || !rt.exists()) return
    rt.eachLine { l -> def m = l =~ /^int(?:\[\])? (\w+) (\w+) /; if (m) byPkg[lib.pkg] << "${m[0][1]} ${m[0][2]}" }
}
byPkg.each { pkg, syms ->
    def types = [:].withDefault { [] }
    syms.each { s -> def f = finalSyms[s]; if (f) { def (t, n) = s.split(' '); types[t] << "        public static ${f.jt} ${n} = ${f.value};" } }
    def f = new File(rDir, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
    f.text = "package ${pkg};\n\npublic final class R {\n" + types.collect { t, ls -> "    public static final class ${t} {\n${ls.join('\n')}\n    }\n" }.join('') + "}\n"
}
project.addCompileSourceRoot(rDir.path)
log.info("android.groovy: aapt linked ${resDirs.size()} res dirs; wrote R for ${byPkg.size()} AAR packages")

// ---------- 3b. sources: src/main/java less the files held out of the build (android.holdOut) ----------
def srcMain = new File(base, 'src/main/java')
def holdOut = prop('android.holdOut', '').split(/[\s,]+/).findAll { it } as Set
def mirror = new File(project.build.directory, 'main-src')
mirror.deleteDir()
srcMain.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = srcMain.toPath().relativize(f.toPath()).toString()
    if (rel in holdOut) return
    def t = new File(mirror, rel); t.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(t.toPath(), f.toPath())
}
project.compileSourceRoots.remove(srcMain.path)
project.addCompileSourceRoot(mirror.path)

// ---------- 4. Robolectric ----------
def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = """android_merged_manifest=${mergedManifest.path}
android_resource_apk=${apk.path}
android_merged_assets=${assets.path}
android_custom_package=${appPkg}
"""
