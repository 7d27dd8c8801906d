package bratarex.simpletpio

import bratarex.simpleio.SimpleIODomain

/** The simple IO domain, under the name simpleTPIO. */
abstract class SimpleTPIODomain extends SimpleIODomain
