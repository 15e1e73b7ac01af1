/*
 * Open subclass of FactoryBase that adds no members or overrides.
 */
package unnamed

public open class DefaultFactory : FactoryBase()
