/*
 * Models database-access effects for Scala compiler trees as a lattice whose elements are lists of
 * access, insert-of-types and noAccess markers plus an unknown flag. DBAccessDomain builds that
 * lattice with the same Global, so lattice types and symbols can be mixed with the domain's trees.
 * Annotations are parsed into effects by joining each one onto bottom. Effects go back out through
 * toAnnotation, which nests several inserted types in $insert. updateEffect, annotateEffect and
 * neededEffect dispatch trees to helpers that match the symbol's path against fixed regex rules.
 */
package bratarex.dbaccess

import scala.reflect.ClassTag
import scala.tools.nsc.Global
import bratarex._

abstract class DBAccessDomain extends EffectDomain {
  self =>
  /**
   * The early initializer sets global before DBAccessLattice's constructor runs, and the refined
   * type ties the lattice's Type and Symbol to self.global; being lazy, the lattice is built on
   * first use.
   */
  lazy val lattice: DBAccessLattice { val global: self.global.type	} = new {
    val global: self.global.type = self.global
  } with DBAccessLattice

  import global._
  import lattice._

  /**
   * parseAnnotationInfos reads only annotations whose class is one of these three and ignores all
   * others.
   */
  lazy val annotationClasses: List[Symbol] = List(accessClass, insertClass, noAccessClass)

  def parseAnnotationInfos(annots: List[global.AnnotationInfo], default: => lattice.Effect): lattice.Effect = {
    def extractTypesFromInsert(tp: Type): List[Type] = {
      tp match {
        // Flattens the arguments of $insert alone, so $insert[A, $insert[B, C]] yields List(A, B, C).
        case TypeRef(pre, sym, args) if sym == barInsertTrait => args flatMap extractTypesFromInsert
        case _ => List(tp)
      }
    }
    val anns = annots.filter(x => annotationClasses.contains(x.atp.typeSymbol))
    if (anns isEmpty)
      default
    else
      anns.foldLeft(bottom)((eff, annot) => {
        val tpe = annot.atp.typeSymbol match {
          case sym if sym == accessClass => DBAccessAccess()
          case insert if annot.atp.typeSymbol == insertClass =>
            annot.atp match {
              case TypeRef(_, _, List(arg)) =>
                DBAccessInsert(extractTypesFromInsert(arg))
            }
          // Any symbol reaching here is noAccess, because the filter above lets only the three
          // known classes through.
          case noAccess => DBAccessNoAccess()
        }
        lattice.join(eff, DBAccessEffect(tpe :: Nil, default.unknown))
      })
  }

  // combines several inserted types into a single type argument
  lazy val barInsertTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$insert"))

  /**
   * Right-nests a list of types inside $insert so that one type argument can hold several: List(A,
   * B, C) gives $insert[A, $insert[B, C]], which extractTypesFromInsert turns back into List(A, B,
   * C); an empty list gives Nothing.
   */
  private def toType(eff: List[Type]): Type =
    eff match {
      case Nil => nothingType
      case x :: Nil => x
      case x :: xs => typeRef(barInsertTrait.tpe.prefix, barInsertTrait, List(x, toType(xs)))
    }

  private def toAnnotationInfo(eff: DBAccessType): AnnotationInfo =
    eff match {
      case DBAccessAccess() => AnnotationInfo(accessClass.tpe, Nil, Nil)
      case DBAccessInsert(tps) => AnnotationInfo(typeRef(insertClass.tpe.prefix, insertClass, List(toType(tps))), Nil, Nil)
      case DBAccessNoAccess() => AnnotationInfo(noAccessClass.tpe, Nil, Nil)
    }

  /**
   * One annotation per element, followed by the unknown marker annotation when the effect's
   * unknown flag is set.
   */
  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    val l = eff.tps map toAnnotationInfo
    if (eff.unknown) l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
    else l
  }

  /**
   * Applications, references to methods and references to non-package objects are treated as
   * calls; method definitions go through the def rules; any other tree keeps the incoming effect.
   */
  override def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect = {
    tree match {
      case Apply(_, _) | TypeApply(_, _) => obtainApplyEffect(tree, eff)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod => obtainApplyEffect(tree, eff)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage => obtainApplyEffect(tree, eff)
      case tree : DefDef => obtainDefEffect(tree, eff)
      case _ => eff
    }
  }

  /**
   * Same dispatch as updateEffect, but the optional effect comes directly from obtainAnnotation,
   * and trees of other kinds give None.
   */
  override def annotateEffect(tree: Tree): Option[Effect] = {
    tree match {
      case Apply(_, _) | TypeApply(_, _) => obtainApplyAnnotation(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod => obtainApplyAnnotation(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage => obtainApplyAnnotation(tree)
      case tree : DefDef => obtainDefAnnotation(tree)
      case _ => None
    }
  }

  override def adjust(tree: Tree): Tree = {
    super.adjust(tree)
    tree
  }

  /**
   * Definitions are not dispatched here, so a DefDef always gives None.
   */
  override def neededEffect(tree: Tree): Option[Effect] = {
    tree match {
      case Apply(_, _) | TypeApply(_, _) => obtainNeeded(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod => obtainNeeded(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage => obtainNeeded(tree)
      case _ => None
    }
  }

  /**
   * Each rule tests the operation kind and runs an unanchored regex search on the symbol's built
   * path. On a match it replaces the incoming effect outright with one whose unknown flag is
   * false. Later rules override earlier ones, so a call to models.Users.all ends as {access},
   * while views.html.x.main ends as {noAccess}. Def rules fire only for "def" and the rest only
   * for "call", so a definition sees just the views.html apply rule and the models rule.
   */
  private def obtainEffect(operation: String)(tree:Tree, fun: Tree, genericParams: List[Type], params: List[Type])(eff: Effect):Effect = {
    // hardcoded effects for known library and application paths
    val eff0 = if ((operation == "def") && ("views\\.html\\..*\\.apply$".r findAllIn buildPath(fun.symbol)).hasNext)
                 DBAccessEffect(DBAccessNoAccess())
               else
                 eff
    val eff1 = if ((operation == "call") && ("scala\\.slick\\.backend\\..*\\.[^.]*$".r findAllIn buildPath(fun.symbol)).hasNext)
                 DBAccessEffect(DBAccessAccess())
               else
                 eff0
    // With [^.]*$ nothing may follow the segment after models, so a path such as models.save
    // matches while models.User.save does not.
    val eff2 = if ((operation == "def") && ("models\\.[^.]*$".r findAllIn buildPath(fun.symbol)).hasNext)
                 DBAccessEffect(DBAccessNoAccess())
               else
                 eff1
    val eff3 = if ((operation == "call") && ("models\\..*\\.[^.]*$".r findAllIn buildPath(fun.symbol)).hasNext)
                 DBAccessEffect(DBAccessAccess())
               else
                 eff2
    val eff4 = if ((operation == "call") && ("views\\.html\\..*\\.main$".r findAllIn buildPath(fun.symbol)).hasNext)
                 DBAccessEffect(DBAccessNoAccess())
               else
                 eff3
    // A call to models.X.insert also matches the access rule above; this rule wins and records the
    // type of the first argument, with its type arguments. With no argument, the access effect stands.
    val eff5 = if ((operation == "call") && ("models\\..*\\.insert$".r findAllIn buildPath(fun.symbol)).hasNext)
                 params.lift(0).map(p1 => DBAccessEffect(DBAccessInsert(List(p1.widen))))
                               .getOrElse(eff4)
               else
                 eff4
    eff5
  }

  private def obtainApplyEffect(tree: Tree, eff: Effect): Effect = {
    // Applied splits the tree into its core function, type arguments and argument lists, and the
    // argument types are flattened across lists; a bare method or object reference yields no
    // arguments, so params is empty.
    val treeInfo.Applied(fun, tparams, vparamss) = tree
    obtainEffect("call")(tree, fun, tparams.map(_.tpe), vparamss.flatten.map(_.tpe))(eff)
  }

  /**
   * The defined method's own symbol is matched, and parameter types come from the parameter
   * symbols across all lists; the match handles DefDef alone, the only tree updateEffect sends
   * here.
   */
  private def obtainDefEffect(tree: Tree, eff: Effect): Effect = {
    val targs = tree.symbol.typeParams.map (_.tpe)
    val argss = tree match {
      case x: DefDef => x.vparamss.flatten.map (_.symbol.tpe)
    }
    obtainEffect("def")(tree, tree, targs, argss)(eff)
  }

  /**
   * Gives {access, insert[models.User]} for a call to models.*.insert that has at least one
   * argument, when within holds for the tree and the EffectController pattern; the argument's type
   * plays no part. Every other case yields None. The non-short-circuit & evaluates within even
   * when the path test fails.
   */
  private def obtainAnnotation(operation: String)(tree:Tree, fun: Tree, genericParams: List[Type], params: List[Type]): Option[Effect] = {
    // FIXME hardcoded
    // FIXME tparams ignored (is it needed?)
    if (((operation == "call") && ("models\\..*\\.insert$".r findAllIn buildPath(fun.symbol)).hasNext) & within(tree, "controllers\\.EffectController")) {
           params.lift(0).map(p1 => DBAccessEffect(List(DBAccessAccess(), DBAccessInsert(List(rootMirror.getClassByName(newTypeName("models.User")).tpe)))))
    } else {
        None
    }
  }

  private def obtainApplyAnnotation(tree: Tree): Option[Effect] = {
    val treeInfo.Applied(fun, tparams, vparamss) = tree
    obtainAnnotation("call")(tree, fun, tparams.map(_.tpe), vparamss.flatten.map(_.tpe))
  }

  /**
   * obtainAnnotation requires the call operation, so this always returns None.
   */
  private def obtainDefAnnotation(tree: Tree): Option[Effect] = {
    val targs = tree.symbol.typeParams.map (_.tpe)
    val argss = tree match {
      case x: DefDef => x.vparamss.flatten.map (_.symbol.tpe)
    }
    obtainAnnotation("def")(tree, tree, targs, argss)
  }

  /**
   * effs is empty, so the join from bottom is never reached and the result is always None.
   */
  private def obtainNeeded(tree: Tree): Option[Effect] = {
    val treeInfo.Applied(fun, tparams, vparamss) = tree

    // no sources of needed effects are registered
    val effs = List()

    if (effs.length > 0)
      Some(effs.foldLeft(bottom)((feff, eff) => lattice.join(feff, eff)))
    else
      None
  }
}

/**
 * Effects are compared element by element through a nested order on DBAccessType in which noAccess
 * lies below everything.
 */
abstract class DBAccessLattice extends EffectLattice {
  val global: Global
  import global._

  case class DBAccessEffect(tps: List[DBAccessType] = Nil, override val unknown: Boolean = false) extends WithUnknownEffect {
    def this(tp: DBAccessType) { this(List(tp)) }
    override def toString = tps.map("@" + _.toString).mkString(" ") + (if (unknown) "+?" else "")
  }

  lazy val nothingType = definitions.NothingClass.tpe

  /* nested lattice over access types */
  sealed abstract class DBAccessType {
    /**
     * Default order: this lies below b when b's runtime class is this class or a superclass of it,
     * so access lies below access only.
     */
    def lte(b: DBAccessType): Boolean = {
      b.getClass.isAssignableFrom(this.getClass)
    }
    /**
     * Type comparisons for the element order; lteCoContravariant holds when either type conforms
     * to the other.
     */
    def lteCovariant(aTp: Type, bTp: Type) = { aTp <:< bTp }
    def lteContravariant(aTp: Type, bTp: Type) = { bTp <:< aTp }
    def lteInvariant(aTp: Type, bTp: Type) = { aTp =:= bTp }
    def lteCoContravariant(aTp: Type, bTp: Type) = { aTp <:< bTp || bTp <:< aTp }
  }
  /**
   * True when aTp relates by lteFunc to at least one of bTps, so always false for an empty bTps.
   */
  def lteOneTps[T] (aTp: T, bTps: List[T], lteFunc: (T, T)=>Boolean):Boolean = {
    bTps.exists(bTp => lteFunc(aTp, bTp))
  }

  class DBAccessAccess extends DBAccessType {
    override def toString = "access"
  }
  object DBAccessAccess {
    def apply(): DBAccessAccess = new DBAccessAccess
    /**
     * Because the parameter is the subclass, the pattern DBAccessAccess() acts as a type test on a
     * DBAccessType.
     */
    def unapply(a: DBAccessAccess): Boolean = true
  }
  class DBAccessInsert(val tps: List[Type]) extends DBAccessType {
    /**
     * insert[X...] lies below insert[Y...] when every X is a subtype of some Y, e.g. insert[User]
     * lies below insert[Any] but not the reverse; it lies below no other element kind, and an
     * empty type list lies below any insert.
     */
    override def lte(b: DBAccessType) = b match {
      case DBAccessInsert(bTps) => tps.forall(x => lteOneTps(x, bTps, lteCovariant))
      case _ => false
    }
    override def toString = "insert[" + tps.map(_.toString).mkString("|") + "]"
  }
  object DBAccessInsert {
    def apply(tps: List[Type]): DBAccessInsert = new DBAccessInsert(tps)
    def unapply(e: DBAccessInsert): Option[List[Type]] = Some(e.tps)
  }
  class DBAccessNoAccess extends DBAccessType {
    /**
     * noAccess is the least element, lying below any element.
     */
    override def lte(b: DBAccessType) = {
      true
    }
    override def toString = "noAccess"
  }
  object DBAccessNoAccess {
    def apply(): DBAccessNoAccess = new DBAccessNoAccess
    def unapply(a: DBAccessNoAccess): Boolean = true
  }
  /* end nested lattice */

  type Effect = DBAccessEffect

  /**
   * ClassTag for the abstract Effect type, captured here where it is known to be DBAccessEffect.
   */
  val ctEvidence = implicitly[ClassTag[Effect]]

  object DBAccessEffect {
    def apply(tp: DBAccessType): DBAccessEffect = new DBAccessEffect(tp)
  }

  /**
   * top allows access and inserting anything; bottom and unknown both hold noAccess and differ
   * only in the unknown flag.
   */
  lazy val top : Effect = DBAccessEffect(List(DBAccessAccess(), DBAccessInsert(List(definitions.AnyClass.tpe))))
  lazy val bottom : Effect = DBAccessEffect(List(DBAccessNoAccess()))

  lazy val unknown : Effect = DBAccessEffect(List(DBAccessNoAccess()), true)
  def default = bottom

  /**
   * When lteUnknown holds, a lies below b; otherwise every element of a must lie below some
   * element of b, e.g. {insert[User]} lies below top because insert[User] lies below insert[Any].
   */
  def lte(a: Effect, b: Effect): Boolean = {
    if (lteUnknown(a, b)) true
    else {
      a.tps.forall ( x => lteOne(x, b) )
    }
  }

  /**
   * noAccess is accepted even when b has no elements, which the exists test alone would reject.
   */
  def lteOne(aTp: DBAccessType, b: Effect): Boolean = {
    aTp match {
      case DBAccessNoAccess() => true
      case _ => b.tps.exists(bTp => aTp.lte(bTp))
    }
  }

  def lteOneOne(aTp: DBAccessType, bTp: DBAccessType) = aTp.lte(bTp)

  /**
   * Keeps a minimal list: elements below the head are dropped, the tail is reduced recursively,
   * and the head is dropped too when a survivor lies above it. [insert[User], access, insert[Any]]
   * becomes [access, insert[Any]]. Duplicates collapse to one, and noAccess goes whenever another
   * element remains.
   */
  def elimSub(aTps: List[DBAccessType]): List[DBAccessType] = {
    aTps match {
      case List() => List()
      case t::ts => {
        val (subTs, others) = ts.partition (t1 => lteOneOne(t1, t))
        val rest = elimSub(others)
        if (rest.exists(t1 => lteOneOne(t, t1)))
          rest
        else
          t :: rest
      }
    }
  }

  /**
   * Removes every element lying below any of tps, one tp at a time; revoking insert[Any] from
   * [insert[User], access] leaves [access].
   */
  def revoke(aTps: List[DBAccessType], tps: List[DBAccessType]): List[DBAccessType] = {
    tps.foldLeft(aTps)((atps, tp) => revoke(atps, tp))
  }
  def revoke(aTps: List[DBAccessType], tp: DBAccessType): List[DBAccessType] = {
    aTps.filterNot(t => lteOneOne(t, tp))
  }

  /**
   * An operand at or below bottom contributes no elements, so its noAccess is not carried over;
   * otherwise both lists are concatenated and minimized, e.g. join({access}, {insert[User]}) gives
   * {access, insert[User]}.
   */
  def join(a: Effect, b: Effect): Effect = {
    val tps = if (a <= bottom) b.tps
              else if (b <= bottom) a.tps
              else a.tps ++ b.tps
    DBAccessEffect(elimSub(tps), joinUnknown(a, b))
  }

  /**
   * Keeps each side's elements that lie below the other side, then drops those of a already
   * covered by b's kept ones. meet(top, {insert[User]}) gives {insert[User]}, while meet({access},
   * {insert[User]}) gives an empty element list rather than noAccess.
   */
  def meet(a: Effect, b: Effect): Effect = {
    val keepA = a.tps.filter (lteOne(_, b))
    val keepB = b.tps.filter (lteOne(_, a))

    val aNotB = keepA.filterNot { aTp => keepB.exists { bTp => aTp.lte(bTp) }}
    DBAccessEffect(aNotB ++ keepB, meetUnknown(a, b))
  }

  /**
   * Keeps the elements of a that lie below nothing in b, so noAccess is always dropped;
   * diff({access, insert[User]}, {insert[Any]}) gives {access}.
   */
  def diff(a: Effect, b: Effect): Effect = {
    val valid = a.tps.filter {x => !lteOne(x, b) }
    DBAccessEffect(elimSub(valid), diffUnknown(a, b))
  }

  /**
   * Same elements with the unknown flag cleared.
   */
  def getStrictPrivileges(eff: Effect): Effect = {
    DBAccessEffect(eff.tps)
  }

  /**
   * Builds one untyped call tree per element on the scala.annotation.effects objects; an insert
   * element's types become string literals of their toString inside a nested List passed to
   * runtimeInsert.apply.
   */
  def getStrictPrivilegesTree(eff: Effect): List[Global#Tree] = {
    def moduleIdent(name:String) =
      Ident(rootMirror.staticModule(name))

    eff.tps.flatMap{
      case DBAccessAccess() => List(Apply(Select(moduleIdent("scala.annotation.effects.access"), newTermName("apply")), List()))
      case DBAccessInsert(tps) =>
        val call = Apply(Select(moduleIdent("scala.annotation.effects.runtimeInsert"), newTermName("apply")),
                          List(Apply(moduleIdent("scala.collection.immutable.List"),
                            List(Apply(moduleIdent("scala.collection.immutable.List"), tps.map(t => Literal(Constant(t.toString)))))) ))
        if (eff.tps.nonEmpty)
          List(call)
        else
          List()
      case DBAccessNoAccess() => List(Apply(Select(moduleIdent("scala.annotation.effects.noAccess"), newTermName("apply")), List()))
    }.toList
  }

  /**
   * Resolved from the root mirror by full name on first use.
   */
  lazy val accessClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.access"))
  lazy val insertClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.insert"))
  lazy val noAccessClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.noAccess"))

  // overriding
  type OverrideEffect = NeededEffect
  val ctEvidenceOverrideEffect = implicitly[ClassTag[OverrideEffect]]
  /**
   * Wraps an effect as the OverrideEffect type, built through constructNeededEffect.
   */
  case class NeededEffect(e: Effect) // Effect describing an override constraint
  def constructNeededEffect(e: Effect): OverrideEffect = NeededEffect(e)
}
