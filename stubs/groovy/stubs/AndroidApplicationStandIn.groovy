/*
 * STAND-IN for the Android Gradle plugin (plugin id com.android.application), which is not served.
 * It has only what the im.getsocial plugin calls: the android extension with defaultConfig,
 * buildTypes, productFlavors and signingConfigs, the implementation configurations, and after
 * evaluation one variant per flavor and build type whose manifest task copies
 * src/main/AndroidManifest.xml into its output directory. It builds no app.
 */
package stubs

import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.DomainObjectSet
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider

import javax.inject.Inject

class AndroidApplicationStandIn implements Plugin<Project> {
    @Override
    void apply(Project project) {
        AndroidExtension android = project.extensions.create('android', AndroidExtension, project)
        project.configurations.create('implementation')
        android.productFlavors.whenObjectAdded { flavor -> project.configurations.create("${flavor.name}Implementation") }
        project.afterEvaluate { android.createVariants(project) }
    }
}

class AndroidExtension {
    final DefaultConfig defaultConfig
    final NamedDomainObjectContainer<BuildType> buildTypes
    final NamedDomainObjectContainer<ProductFlavor> productFlavors
    final NamedDomainObjectContainer<SigningConfig> signingConfigs
    final DomainObjectSet<ApplicationVariant> applicationVariants

    @Inject
    AndroidExtension(Project project) {
        defaultConfig = project.objects.newInstance(DefaultConfig)
        buildTypes = project.objects.domainObjectContainer(BuildType)
        buildTypes.create('debug')
        buildTypes.create('release')
        productFlavors = project.objects.domainObjectContainer(ProductFlavor)
        signingConfigs = project.objects.domainObjectContainer(SigningConfig)
        applicationVariants = project.objects.domainObjectSet(ApplicationVariant)
    }

    void defaultConfig(Action<DefaultConfig> action) {
        action.execute(defaultConfig)
    }

    void buildTypes(Action<NamedDomainObjectContainer<BuildType>> action) {
        action.execute(buildTypes)
    }

    void productFlavors(Action<NamedDomainObjectContainer<ProductFlavor>> action) {
        action.execute(productFlavors)
    }

    void signingConfigs(Action<NamedDomainObjectContainer<SigningConfig>> action) {
        action.execute(signingConfigs)
    }

    void createVariants(Project project) {
        // Flavor dimensions are not modeled: each flavor pairs alone with each build type. The
        // Android Gradle plugin instead combines one flavor from each dimension.
        List flavors = productFlavors.isEmpty() ? [null] : productFlavors.toList()
        flavors.each { ProductFlavor flavor ->
            buildTypes.each { BuildType buildType ->
                String name = flavor ? flavor.name + buildType.name.capitalize() : buildType.name
                TaskProvider task = project.tasks.register("process${name.capitalize()}Manifest", ProcessManifestTask) {
                    it.manifestOutputDirectory.set(project.layout.buildDirectory.dir("intermediates/merged_manifests/${name}"))
                }
                applicationVariants.add(new ApplicationVariant(name: name, buildType: buildType,
                        productFlavors: flavor ? [flavor] : [],
                        mergedFlavor: new MergedFlavor(applicationId: flavor?.applicationId ?: defaultConfig.applicationId,
                                applicationIdSuffix: flavor?.applicationIdSuffix),
                        outputs: [new VariantOutput(processManifestProvider: task)]))
            }
        }
    }
}

class DefaultConfig {
    String applicationId
}

class BuildType {
    final String name
    String applicationIdSuffix

    @Inject
    BuildType(String name) {
        this.name = name
    }
}

class ProductFlavor {
    final String name
    String applicationId
    String applicationIdSuffix

    @Inject
    ProductFlavor(String name) {
        this.name = name
    }
}

class SigningConfig {
    final String name
    File storeFile
    String storePassword
    String keyAlias
    String keyPassword

    @Inject
    SigningConfig(String name) {
        this.name = name
    }
}

class MergedFlavor {
    String applicationId
    String applicationIdSuffix
}

class VariantOutput {
    TaskProvider processManifestProvider
}

class ApplicationVariant {
    String name
    BuildType buildType
    List<ProductFlavor> productFlavors
    MergedFlavor mergedFlavor
    List<VariantOutput> outputs
}

abstract class ProcessManifestTask extends DefaultTask {
    @OutputDirectory
    abstract DirectoryProperty getManifestOutputDirectory()

    @TaskAction
    void copyManifest() {
        File dir = manifestOutputDirectory.get().asFile
        dir.mkdirs()
        // Copies src/main/AndroidManifest.xml byte for byte. The Android Gradle plugin instead
        // merges the flavor, build type and library manifests and fills in placeholders.
        new File(dir, 'AndroidManifest.xml').bytes = project.file('src/main/AndroidManifest.xml').bytes
    }
}
