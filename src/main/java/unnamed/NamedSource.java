/*
 * Element subtype that exposes its ElementName through getName.
 */
package unnamed;

public interface NamedSource extends Element  {
    ElementName getName();
}
