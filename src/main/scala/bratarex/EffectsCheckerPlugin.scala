/*
 * Registers a compiler plugin whose single phase runs after typer and walks every tree of each
 * compilation unit, reporting effect errors found by a configurable effect domain. Plugin options
 * prefixed "effects:" name the domains and the unchecked-function patterns. The settings object
 * parses them when it is first touched, which happens while the combined domain is built. Several
 * named domains are folded pairwise into one BiEffectDomain. Each tree is handed to that domain
 * before its children are visited.
 */
package bratarex

import scala.tools.nsc.Global
import scala.tools.nsc.plugins.{Plugin, PluginComponent}
import scala.tools.nsc.transform.{Transform, TypingTransformers}
import scala.tools.nsc.ast.TreeDSL

import exceptions._
import ref._
import example._
import io._
import dbaccess._
import simpleio._
import simpleseio._
import simpletpio._

class EffectsCheckerPlugin(val global: Global) extends Plugin with TypeCheckerPlugin {

  val name = "effects"
  val description = "tracks side effects"
  val components = List(new BrataRex(this, global))

  // BrataRex.settings reads and checks the options.
  override def init(options: List[String], error: String => Unit): Boolean = true
}

class BrataRex(plugin:Plugin, val global: Global) extends PluginComponent 
	with Transform with TypingTransformers with TreeDSL {

  import global._

  val runsAfter = "typer" :: Nil
  val phaseName = "effect-checker"

  def newTransformer(unit: CompilationUnit) = new EffectTransformer(unit)

  // Builds one domain per known name; unknown names are skipped
  def mkDomains(names: List[String]): List[EffectDomain{val global : BrataRex.this.global.type}] = names match {
	case "exceptions"::xs => 
		new ExceptionsDomain{
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "ref"::xs =>
		new RefDomain{
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "example"::xs =>
		new ExampleDomain{
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "myIO"::xs =>
		new IODomain {
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "DBAccess"::xs =>
		new DBAccessDomain {
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "simpleIO"::xs =>
		new SimpleIODomain {
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "simpleSEIO"::xs =>
		new SimpleSEIODomain {
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "simpleTPIO"::xs =>
		new SimpleTPIODomain {
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case "app"::xs =>
		new AppDomain {
			val global : BrataRex.this.global.type = BrataRex.this.global
			val uncheckedFunctions = settings.unchecks
		} :: mkDomains(xs)
	case _::xs => mkDomains(xs)
	case Nil => Nil
  }

  // Reading settings.domains here triggers option parsing. The fold nests to the left, so domains
  // a, b, c become Bi(Bi(a, b), c). No recognised name aborts the compilation.
  val domain : EffectDomain{val global : BrataRex.this.global.type} = {
  	mkDomains(settings.domains) match {
		case Nil => 
			throw global.abort("No effect domain specified")
		case x::xs =>
			xs.foldLeft(x)((domain1, domain2) => 
				new {
					val global : BrataRex.this.global.type = BrataRex.this.global
					val d1 = domain1
					val d2 = domain2
					val uncheckedFunctions = settings.unchecks
				} with BiEffectDomain
			)
	}
  }

  object settings {
	var domains : List[String] = Nil
	var unchecks : List[String] = Nil
	val domainsStr = "domains:"
	val unchecksStr = "unchecks:"

	def globalOptions = {
		val namec = "effects:"
		val opts = global.settings.pluginOptions.value.filter(s => s.startsWith(namec))
		opts.map(s => s.stripPrefix(namec))
	}

    def process(opts : List[String], error: String => Unit) : Unit = opts match {
		case opt::opts if opt.startsWith(domainsStr) => 
      		if (domains.nonEmpty)
        		error("Multiple 'domain' settings")
			else {
				// "domains:exceptions:ref" becomes List("exceptions", "ref").
				domains = opt.drop(domainsStr.length).split(":").toList
			}
			process(opts, error)
		case opt::opts if opt.startsWith(unchecksStr) => 
      		if (unchecks.nonEmpty)
        		error("Multiple 'uncheck' settings")
			else {
				// Each pattern becomes a regex: dots are escaped first, then "*" becomes ".*", so
				// "scala.*" turns into "scala\..*". Swapping the two replaces would also escape
				// the dot that ".*" introduces.
				unchecks = opt.drop(unchecksStr.length).split(":").
					toList.map(_.replace(".","\\.").replace("*", ".*"))
			}
			process(opts, error)
		// An unknown option stops the recursion, so later options are not read.
		case opt::opts => error("Unknown setting: " + opt)
		case Nil => ()
	}

	// The error callback is global.abort, so any bad or repeated option ends the compilation.
	process(globalOptions, global.abort(_))
  }

  class EffectTransformer(unit: CompilationUnit) extends TypingTransformer(unit) {

    val defaultXi = domain.lattice.default

	var transformed: Map[Tree, Boolean] = Map()

    // The check runs before super.transform, giving a pre-order walk; the children visited are
    // those of the tree checkEffect returns.
    override def transform(tree: Tree): Tree = {
    	val tree1 = checkEffect(tree)
		super.transform(tree1)
    }

	case class Synthetic()

	/**
	 * Marks the tree and every descendant with the Synthetic attachment.
	 */
	def setSynthetic(tree: Tree) : Unit = { tree.updateAttachment(Synthetic()); tree.children.map(setSynthetic(_)) }	

    def checkEffect(tree: Tree) : Tree = {

		domain.setParent(tree)
		
		domain.preAdjust(tree)

		if (!domain.dontCheck.getOrElse(tree, false)) {
			// check the effect of the tree
        	val errors = domain.check(tree)
			errors.map { error =>
				// An OriginalTree attachment, when present, supplies the reported position instead
				// of the tree's own.
				val pos = tree.attachments.get[domain.OriginalTree].map(_.tree.pos).getOrElse(tree.pos)
				reporter.error(pos, error)
			}
		}

		domain.adjust(tree)

		// insert has into tree
		domain.insertHas(tree, currentOwner)
	}

 	}
}
