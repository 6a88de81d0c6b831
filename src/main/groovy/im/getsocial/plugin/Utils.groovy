/*
 * Helpers for an Android Gradle plugin. They work out a variant's application id from its flavor
 * and build-type suffixes, run a closure on every AndroidManifest.xml the manifest-processing task
 * writes, and compare dotted version strings. allManifests gets a split-aware relative path from
 * pathForManifest and attaches a doLast action to the task. After the task runs, that action
 * gathers the existing manifest files through filterManifestsNew or filterManifestsOld, depending
 * on whether the output has processManifestProvider. Properties are checked with hasProperty
 * before use, so the code copes with different plugin object shapes. The last three methods read
 * JVM system properties.
 */
package im.getsocial.plugin

final class Utils {

    private Utils() {
    }

    /**
     * The flavor suffix is added before the build-type suffix. For example, applicationId
     * "com.app" with flavor suffix ".free" and build-type suffix ".debug" gives
     * "com.app.free.debug".
     */
    static def getPackageName(final def variant) {
        // Appends a suffix unless it is missing, empty or the literal text "null"
        def addSuffix = { packageName, suffix ->
            if (suffix != null && !suffix.isEmpty() && suffix != 'null') {
                packageName += suffix
            }
            return packageName
        }
        def packageName = variant.mergedFlavor.applicationId
        if (variant.mergedFlavor.hasProperty("applicationIdSuffix")) {
            packageName = addSuffix.call(packageName, variant.mergedFlavor.applicationIdSuffix)
        }
        return addSuffix.call(packageName, variant.buildType.applicationIdSuffix)
    }

    static def allManifests(def output, final Closure foreach) {
        // A split is detected only when apkData reports type FULL_SPLIT; only then is the ABI
        // filter read as the architecture.
        def isSplit = output.hasProperty('apkData') &&
                output.apkData.hasProperty('type') &&
                'FULL_SPLIT' == output.apkData.type.name()
        def architecture = isSplit ? output.getFilter('ABI') : null
        def manifest = Utils.pathForManifest(isSplit, architecture)

        def newGradle = output.hasProperty('processManifestProvider')
        def task = newGradle ? output.processManifestProvider.get() : output.processManifest
        // Never treat the manifest task as up to date, so the manifests are always handed to foreach
        task.outputs.upToDateWhen { false }

        // The action runs after the task's own work, so the manifests it finds are the ones just
        // written.
        return task.doLast {
            def allManifests = newGradle ? Utils.filterManifestsNew(task, manifest) :
                    Utils.filterManifestsOld(task)
            return allManifests.each(foreach)
        }
    }

    /**
     * If the task has all three file properties, those files are used directly. Otherwise each
     * known output directory gets /AndroidManifest.xml appended, and files that do not exist are
     * dropped.
     */
    static def filterManifestsOld(final def manifestProcess) {
        if (manifestProcess.hasProperty('manifestOutputFile') &&
                manifestProcess.hasProperty('instantRunManifestOutputFile') &&
                manifestProcess.hasProperty('aaptFriendlyManifestOutputFile')) {
            return [
                    manifestProcess.instantRunManifestOutputFile,
                    manifestProcess.manifestOutputFile,
                    manifestProcess.aaptFriendlyManifestOutputFile
            ].grep { it?.exists() }
        }

        return [
                manifestProcess.instantRunManifestOutputDirectory,
                manifestProcess.manifestOutputDirectory,
                manifestProcess.aaptFriendlyManifestOutputDirectory
        ].findAll { it != null }
                .collect { "${it}/AndroidManifest.xml" }
                .collect { new File(it) }
                .grep { it?.exists() }
    }

    static def filterManifestsNew(final def manifestProcess, final def manifest) {
        def propertyList = [
                'manifestOutputDirectory',
                'instantRunManifestOutputDirectory',
                'aaptFriendlyManifestOutputDirectory',
                'instantAppManifestOutputDirectory',
                'bundleManifestOutputDirectory'
        ]

        // Names the task does not have are skipped before they are read, so a property missing in
        // one plugin version causes no error.
        def list = propertyList.findAll {
            manifestProcess.hasProperty(it)
        }.collect {
            manifestProcess."${it}"
        }

        // Newer Gradle exposes the directories as providers
        def newList = list.findAll {
            it != null
        }.findAll {
            !(it instanceof File)
        }.findAll {
            it.isPresent()
        }.collect {
            // The relative manifest path is resolved inside the directory provider, for example
            // "arm64-v8a/AndroidManifest.xml" for an ABI split.
            it.file(manifest).get().getAsFile()
        }

        // Older Gradle exposes the directories as plain files
        def oldList = list.findAll {
            it instanceof File
        }.findAll {
            // Only directories that exist are kept before the manifest path is joined onto them.
            it.exists()
        }.collect {
            new File("${it}/${manifest}")
        }

        // Provider-based files come first. Any null or missing file is removed before the list
        // goes to foreach.
        return (newList + oldList).grep { it?.exists() }
    }

    /**
     * Non-split outputs give "AndroidManifest.xml". A split with no ABI filter gives
     * "universal/AndroidManifest.xml".
     */
    static def pathForManifest(final Boolean isSplit, String architecture) {
        if (!isSplit) {
            return "AndroidManifest.xml"
        }
        if (architecture == null) {
            architecture = "universal"
        }
        return "${architecture}/AndroidManifest.xml"
    }

    /**
     * For a Gradle domain object collection, all also applies the closure to elements added later,
     * while each covers only the current ones.
     */
    static def enumerateOutputs(final def outputs, final Closure closure) {
        if (outputs.hasProperty('all')) {
            return outputs.all(closure)
        }
        return outputs.each(closure)
    }

    /**
     * A null versionB gives HIGHER even when versionA is null too. Text from the first "-" on is
     * dropped, so "1.2.0-beta" equals "1.2.0". "1.2.0" against "1.2" is EQUAL because the leftover
     * ["0"] is all zeros, while "1.2.1" against "1.2" is HIGHER.
     */
    static int compareStringVersions(String versionA, String versionB) {
        if (versionB == null) {
            return GetSocialConstants.COMPARATOR_HIGHER
        }
        if (versionA == null) {
            return GetSocialConstants.COMPARATOR_LOWER
        }
        if (versionA.contains("-")) {
            versionA = versionA.substring(0, versionA.indexOf("-"))
        }
        if (versionB.contains("-")) {
            versionB = versionB.substring(0, versionB.indexOf("-"))
        }
        List<String> verA = versionA.tokenize(".")
        List<String> verB = versionB.tokenize(".")
        def commonIndices = Math.min(verA.size(), verB.size())
        for (int i = 0; i < commonIndices; ++i) {
            def tokenA = verA[i].toInteger()
            def tokenB = verB[i].toInteger()
            if (tokenA > tokenB) {
                return GetSocialConstants.COMPARATOR_HIGHER
            }
            if (tokenA < tokenB) {
                return GetSocialConstants.COMPARATOR_LOWER
            }
        }

        // Trailing zero components do not make a version higher
        if (verA.size() > verB.size() && !listContainsOnlyZeros(verA.subList(commonIndices, verA.size()))) {
            return GetSocialConstants.COMPARATOR_HIGHER
        }
        if (verA.size() < verB.size() && !listContainsOnlyZeros(verB.subList(commonIndices, verB.size()))) {
            return GetSocialConstants.COMPARATOR_LOWER
        }
        return GetSocialConstants.COMPARATOR_EQUAL
    }

    private static boolean listContainsOnlyZeros(List<String> tokens) {
        // Only tokens exactly equal to "0" are counted, so "00" is not treated as zero.
        return tokens.size() == tokens.count("0").intValue()
    }

    static boolean isInDevMode() {
        // This is true only when the property is set to exactly "true".
        System.getProperty("im.getsocial.plugin.developerMode") == "true"
    }

    static String apiOverride() {
        // This returns null when the property is not set.
        System.getProperty("im.getsocial.plugin.apiUrl")
    }

    static boolean useMocks() {
        System.getProperty("im.getsocial.plugin.mocks") == "true"
    }
}
