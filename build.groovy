// Build step (generate-sources): puts the AndroidX libraries listed in pom.xml on the class path (an AAR's
// classes.jar and libs/*.jar), links the app's and the libraries' resources with Debian's aapt into R
// classes and a resource APK, and tells Robolectric where they are.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.resolution.ArtifactRequest

def target = new File(project.build.directory)
def system = session.container.lookup(org.eclipse.aether.RepositorySystem)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def artifacts = new LinkedHashSet(project.artifacts)
def libs = artifacts.findAll { it.type == 'aar' }.collect { [it, it.file] }
[compile: project.properties.libs, test: project.properties.testLibs].each { scope, list ->
    list.trim().split(/\s+/).each { coord ->
        def (g, a, v, type) = (coord.split(':') as List) + ['jar']
        def file = system.resolveArtifact(session.repositorySession, new ArtifactRequest(
            new org.eclipse.aether.artifact.DefaultArtifact(g, a, type, v), project.remoteProjectRepositories, null)).artifact.file
        def artifact = new DefaultArtifact(g, a, v, scope, 'jar', null, jarHandler)
        artifact.file = file
        artifacts << artifact
        if (type == 'aar') libs << [artifact, file]
    }
}
def resDirs = [], packages = []
libs.each { artifact, aar ->
    def dir = new File(target, "aar/$artifact.groupId-$artifact.artifactId")
    new java.util.zip.ZipFile(aar).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { entry ->
            def out = new File(dir, entry.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(entry).bytes
        }
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.each { jar ->
        def extra = new DefaultArtifact(artifact.groupId, "$artifact.artifactId-$jar.name", artifact.version, artifact.scope, 'jar', null, jarHandler)
        extra.file = jar
        artifacts << extra
    }
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def res = new File(dir, 'res')
    if (!res.directory) return
    resDirs << res
    // Debian's aapt knows neither <id> tags nor API 31's android:lStar
    res.eachFileRecurse { f ->
        if (f.parentFile.name.startsWith('values')) f.text = f.text.replace('<id name=', '<item type="id" name=').replace('<attr name="android:lStar"/>', '')
    }
}
def gen = new File(target, 'gen')
gen.mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', 'src/main/AndroidManifest.xml',
            '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', "$target/resources.ap_", '-S', 'src/main/res',
            *resDirs.collectMany { ['-S', it.path] }, '--extra-packages', packages.unique().join(':')].execute(null, project.basedir)
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue() != 0) throw new IllegalStateException('aapt failed')
def coreR = new File(gen, 'androidx/core/R.java')
coreR.text = coreR.text.replaceFirst(/int ColorStateListItem_lStar\s*=\s*(\d+);/, '$0 public static final int ColorStateListItem_android_lStar=$1;')
// Later goals take the class path from the resolved set, filtered by their scope
project.resolvedArtifacts = artifacts
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot("$project.basedir/stubs")
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$project.basedir/src/main/AndroidManifest.xml\nandroid_resource_apk=$target/resources.ap_\nandroid_custom_package=net.taltavia.runtera\n"
