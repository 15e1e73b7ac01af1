package unnamed

/** The model pack managers name a gate answer by this name. */
typealias ModelPackGate = GateResult
