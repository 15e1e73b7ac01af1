/*
 * Defines the moduleinstall API feature, numbered 7, and an array holding only it.
 */
package unnamed;

public final class ModuleInstallTypes {

    public static final ApiFeature moduleInstall = new ApiFeature("moduleinstall", 7L);

    public static final ApiFeature[] features = {ModuleInstallTypes.moduleInstall};
}
