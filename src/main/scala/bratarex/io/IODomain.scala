/*
 * Defines an IO effect domain. The io and noIo annotations map to IOEffect(true) or
 * IOEffect(false), and check reports an error for a print call whose tree effect does not cover
 * IOEffect(true). The lattice and the annotation symbols are lazy, so they are resolved only on
 * first use.
 */
package bratarex.io

import bratarex._

abstract class IODomain extends EffectDomain {
	import global._
	import lattice.EffectOps

	lazy val lattice: IOLattice = new IOLattice {
		val global = IODomain.this.global
	}

	lazy val ioClass = 
		rootMirror.getClassByName(newTypeName("scala.annotation.effects.io"))
	lazy val noIoClass = 
		rootMirror.getClassByName(newTypeName("scala.annotation.effects.noIo"))

	lazy val annotationClasses: List[Symbol] = List(ioClass, noIoClass)
	
	/**
	 * io is tested before noIo, so an annotation list holding both yields IOEffect(true). The
	 * by-name default is evaluated only when neither annotation is present.
	 */
	def parseAnnotationInfos(annots: List[AnnotationInfo], default:  => lattice.Effect): lattice.Effect = {
		if (annots.exists((x) => x.atp.typeSymbol == ioClass))
			new lattice.IOEffect(true)
		else if (annots.exists((x) => x.atp.typeSymbol == noIoClass))
			new lattice.IOEffect(false)
		else
			default
	}

	private lazy val printNames = List("println", "print", "printIO").map(newTermName(_))
	private lazy val PredefMClass = definitions.PredefModule.moduleClass

	override def adjust(tree: Tree): Tree = {
		super.adjust(tree)
		tree match {
			case Apply(fun, params) if isPrint(fun.symbol) => tree
			case _ => tree
		}
	}
	
	override def check(tree: Tree): List[String] = {
		val xi = getEffect(tree)
		tree match {
			case Apply(fun, params) if isPrint(fun.symbol) =>
				if ( new lattice.IOEffect(true) <= xi )
					errors
				else
					"Not enought privileges to print here"::errors
			case _ => super.check(tree)
		}
	}
	
	/**
	 * Matches on the simple name only, so any method named print, println or printIO counts,
	 * whatever its owner.
	 */
	private def isPrint(sym: Symbol) = (sym != NoSymbol) && printNames.contains(sym.name)

}
