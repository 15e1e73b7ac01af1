package unnamed

/**
 * A modifier chain element that carries one Alignment.
 */
class AlignmentData(val alignment: Alignment): ModifierChain.Element
