package bratarex.simpleseio

import bratarex.simpleio.SimpleIODomain

/** The simple IO domain, under the name simpleSEIO. */
abstract class SimpleSEIODomain extends SimpleIODomain
