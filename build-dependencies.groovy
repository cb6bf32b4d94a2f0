// Run twice by gmavenplus in initialize (see pom.xml).
// Run 1 adds deps.txt to the project's dependencies. Each line is "group:version artifact[:version][@][!|?] ...",
// where @ marks an AAR, ! test scope and ? provided scope. AARs and androidx artifacts get no transitive
// dependencies: the list is complete. Clearing dependencyArtifacts makes Maven resolve them before run 2.
// Run 2 ("aar") unpacks each AAR, points its artifact at a folder of its classes, and runs Debian's aapt over
// the app's and the AARs' resources, so that the library R classes are compiled and Robolectric gets
// target/resources.ap_.
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion

def baseDir = project.basedir

if (mojoExecution.executionId != 'aar') {
    new File(baseDir, 'deps.txt').splitEachLine(' ') { words ->
        def (group, version) = words[0].split(':')
        words.tail().each { entry ->
            def (_, artifact, ownVersion, aarMark, scopeMark) = (entry =~ /(.+?)(?::(.+?))?(@?)([!?]?)$/)[0]
            def dependency = new Dependency(groupId: group, artifactId: artifact, version: ownVersion ?: version,
                    scope: ['!': 'test', '?': 'provided'][scopeMark])
            if (aarMark) dependency.type = 'aar'
            if (aarMark || group =~ /^androidx/) dependency.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
            project.dependencies << dependency
        }
    }
    project.dependencyArtifacts = null
    return
}

def unzip = { File zip, File into ->
    new java.util.zip.ZipFile(zip).withCloseable { file ->
        file.entries().each { entry ->
            def out = new File(into, entry.name)
            if (!entry.directory) {
                out.parentFile.mkdirs()
                out.bytes = file.getInputStream(entry).bytes
            }
        }
    }
}

def resourceArguments = ''
def libraryPackages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def folder = "target/aar/$aar.groupId/$aar.artifactId-$aar.version"
    def unpacked = new File(baseDir, folder)
    unzip(aar.file, unpacked)
    aar.file = new File(unpacked, 'classes')
    [new File(unpacked, 'classes.jar'), *(new File(unpacked, 'libs').listFiles() ?: [])].each { unzip(it, aar.file) }
    aar.artifactHandler.addedToClasspath = true
    libraryPackages << (new File(unpacked, 'AndroidManifest.xml').text =~ /package="(.+?)"/)[0][1]
    def resources = new File(unpacked, 'res')
    if (resources.exists()) {
        // aapt v1 can't take these two forms with API 29's framework.
        resources.eachFileRecurse {
            if (it.name.endsWith('.xml')) {
                it.text = it.text.replace('<attr name="android:lStar"/>', '').replace('<id ', '<item type="id" ')
            }
        }
        resourceArguments += " -S $folder/res"
    }
}

def generated = new File(baseDir, 'target/r')
generated.deleteDir()
generated.mkdirs()
def aapt = """aapt package -fm --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res$resourceArguments
 -I /usr/share/android-framework-res/framework-res.apk -J target/r --extra-packages ${libraryPackages.join(':')}
 -F target/resources.ap_""".execute(null, baseDir)
aapt.waitForProcessOutput(System.out, System.err)
assert aapt.exitValue() == 0
// The app keeps its hand-written R.java; res/values/public.xml pins its ids.
new File(generated, 'com/example/jordanaivoice/R.java').delete()
project.addCompileSourceRoot(generated.path)
