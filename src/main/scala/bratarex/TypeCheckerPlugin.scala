/*
 * Registers an annotation checker with the compiler that accepts every pair of types as
 * conforming, plus an empty analyzer plugin.
 */
package bratarex

import scala.tools.nsc.Global

trait TypeCheckerPlugin {
    val global: Global
    import global._
    import analyzer._

    object annotChecker extends AnnotationChecker {
        def annotationsConform(tpe1: Type, tpe2: Type): Boolean = true
    }
    global.addAnnotationChecker(annotChecker)

    object typerPlugin extends AnalyzerPlugin {
    }
    analyzer.addAnalyzerPlugin(typerPlugin)

}
