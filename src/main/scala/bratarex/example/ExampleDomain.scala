package bratarex.example

import bratarex.EffectDomain

abstract class ExampleDomain extends EffectDomain {
  /* The ExampleLattice that defines our domain */
  lazy val lattice: ExampleLattice {
    val global: ExampleDomain.this.global.type;
  } = new {
    val global: ExampleDomain.this.global.type = ExampleDomain.this.global;
  } with ExampleLattice

  import global._
  import lattice.EffectOps
  lazy val annotationClasses: List[Symbol] = List(lattice.readeClass, lattice.writeeClass, lattice.alloceClass, lattice.emptyRefeClass, lattice.testClass, lattice.subClass, lattice.subwriteeClass)
    
  lazy val barWriteeTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$writee"))
  lazy val barAlloce1Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$alloce1"))
  lazy val barAlloce2Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$alloce2"))
  lazy val barTestTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$test"))
  lazy val barSubwriteeTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$subwritee"))
  
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => lattice.Effect): lattice.Effect = {
    // Reads back the nested form that toType builds with barTrait
    def extractTypes(tp: Type, barTrait: Symbol): List[Type] = {
      tp match {
        // Flattens barTrait's arguments recursively, so bar[A, bar[B, C]] yields List(A, B, C); any
        // other type, generic or not, is kept as a single leaf.
        case TypeRef(_, sym, args) if sym == barTrait => 
          args.flatMap { arg => extractTypes(arg, barTrait) }
        case _ => List(tp)
      }
    }

    // Annotations of other classes are ignored; if none are left, default is returned unchanged.
    val anns = annots.filter(annot => annotationClasses.contains(annot.atp.typeSymbol))

    if (anns.isEmpty) {
      return default;
    }

    // Starts at bottom and joins one single-element effect per annotation; each element takes the
    // unknown flag from default, which is re-evaluated on every step because it is by-name.
    anns.foldLeft(lattice.bottom) { (eff: lattice.ExampleEffect, annot: AnnotationInfo) =>
      lattice.join(
        eff,
        lattice.ExampleEffect(
          List(
            annot.atp.typeSymbol match {
              case sym if sym == lattice.readeClass =>
                lattice.ExampleReade()

              case sym if sym == lattice.writeeClass =>
                val TypeRef(_, _, List(arg)) = annot.atp

                lattice.ExampleWritee(extractTypes(arg, barWriteeTrait))

              case sym if sym == lattice.alloceClass =>
                val TypeRef(_, _, List(arg1, arg2)) = annot.atp

                lattice.ExampleAlloce((extractTypes(arg1, barAlloce1Trait), extractTypes(arg2, barAlloce2Trait)))

              case sym if sym == lattice.emptyRefeClass =>
                lattice.ExampleEmptyRefe()
                        
              case sym if sym == lattice.testClass =>
                val TypeRef(_, _, List(arg)) = annot.atp
                lattice.ExampleTest(extractTypes(arg, barTestTrait))

              case sym if sym == lattice.subClass =>
                lattice.ExampleSub()

              // Because of the filter above, subwriteeClass is the only class left to reach this
              // case.
              case _ =>
                val TypeRef(_, _, List(arg)) = annot.atp
                lattice.ExampleSubwritee(extractTypes(arg, barSubwriteeTrait))
            }
          ),
          default.unknown
        )
      )
    }
  }

  def toAnnotation(eff: lattice.Effect): List[AnnotationInfo] = {
    // Builds the nested form that extractTypes reads back: Nil becomes nothingType, List(A) stays
    // A, and List(A, B, C) becomes bar[A, bar[B, C]].
    def toType(eff: List[Type], barTrait: Symbol): Type = {
      eff match {
        case Nil =>
          lattice.nothingType
        case x :: Nil =>
          x
        case x :: xs =>
          typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
      }
    }

    def toAnnotationInfo(eff: lattice.ExampleType): AnnotationInfo = {
      eff match {
        case lattice.ExampleReade() =>
          AnnotationInfo(lattice.readeClass.tpe, List(), List())
        case lattice.ExampleWritee(tps) =>
          AnnotationInfo(
            typeRef(lattice.writeeClass.tpe.prefix, lattice.writeeClass, List(toType(tps, this.barWriteeTrait))),
            List(),
            List()
          )
        case lattice.ExampleAlloce(tps) =>
          AnnotationInfo(
            typeRef(lattice.alloceClass.tpe.prefix, lattice.alloceClass, List(toType(tps._1, this.barAlloce1Trait), toType(tps._2, this.barAlloce2Trait))),
            List(),
            List()
          )
        case lattice.ExampleEmptyRefe() =>
          AnnotationInfo(lattice.emptyRefeClass.tpe, List(), List())
        case lattice.ExampleTest(tps) =>
          AnnotationInfo(
            typeRef(lattice.testClass.tpe.prefix, lattice.testClass, List(toType(tps, this.barTestTrait))),
            List(),
            List()
          )
        case lattice.ExampleSub() =>
           AnnotationInfo(lattice.subClass.tpe, List(), List())
        case lattice.ExampleSubwritee(tps) =>
          AnnotationInfo(
            typeRef(lattice.subwriteeClass.tpe.prefix, lattice.subwriteeClass, List(toType(tps, this.barSubwriteeTrait))),
            List(),
            List()
          )
      }
    }

    val l = eff.tps.map(toAnnotationInfo _)
    // The unknown flag is written as one extra annotation, placed after all the others.
    if (eff.unknown) l ++ List(AnnotationInfo(unknownClass.tpe, List(), List())) else l
  }

  override def adjust(tree: Tree): Tree = {
    super.adjust(tree)

    // Read after super.adjust, so the base adjustment has already run.
    var xi = getEffect(tree)
 
    /* Manually adjust types of some trees */
    tree match {
      case DefDef(_, _, _, _, _, rhs) =>
        // The rules below add to what the method itself grants, which super.adjust gave its body.
        xi = getEffect(rhs)
         // Assume foo.bar functions that start with "read" 
        // actually have the @reade effect
        if ("(foo\\.bar)\\.read[^.]*$".r.findAllIn(buildPath(tree)).hasNext) {
          adjustChildren(tree, xi u lattice.ExampleEffect(lattice.ExampleReade()))
        }
        
        // If a DefDef's path ends with withAlloc then its body may have
        // the @alloce effect of its first two parameter types
        if ("withAlloc$".r.findAllIn(buildPath(tree)).hasNext) {
          val params = tree.symbol.paramss.flatten map { p => p.tpe }
          
          // Adds alloce only if the first parameter type conforms to Object and a second parameter
          // exists; otherwise bottom leaves xi unchanged.
          val newEff = (params.lift(0) withFilter {
            t => t <:< definitions.ObjectClass.tpe
          } flatMap { p1 =>
            params.lift(1) map { p2 =>
              lattice.ExampleEffect(List(lattice.ExampleAlloce((List(p1), List(p2)))))
            }
          } getOrElse lattice.bottom)
          
          adjustChildren(tree, xi u newEff)
        }
        
        
         // If a DefDef's path ends with foo.removePrivilege or baz.removePrivilege then
        // all @test(T) effects are replaced by effect @test(nothing)
        if ("(foo|baz)\\.removePrivilege$".r.findAllIn(buildPath(tree)).hasNext) {
          val eff = lattice.ExampleEffect(
            lattice.revoke(xi.tps, lattice.ExampleTest(List(definitions.NothingClass.tpe)))
          )
          
          // Replaces the children's effect instead of joining with xi, so test effects revoked
          // here are not brought back.
          adjustChildren(tree, eff)
        }
      case _ => 
    }
    
    tree
  }
    
  /* What effect is needed to evaluate this tree */
  override def neededEffect(tree: Tree): Option[lattice.Effect] = {
    val effs =
      tree match {
        case Apply(fun, args) =>
          // Applications of foo.bar.write* with type arguments need the
          // @writee effect of the first type argument and the @reade effect
          val effs1 = if ("(foo\\.bar)\\.write[^.]*$".r.findAllIn(buildPath(fun)).hasNext) {
            fun match {
              case TypeApply(fun, args) =>
                val genericParams = args.map(tpt => tpt.tpe)

                genericParams.lift(0) map { g1 =>
                  List(lattice.ExampleEffect(List(lattice.ExampleWritee(List(g1)), lattice.ExampleReade())))
                } getOrElse Nil
              case _ => Nil
            }
          } else Nil
           
          // Applications of walloc with type arguments have the @alloce(g1, p1) and @test(g1) effects
          val effs2 = if ("walloc$".r.findAllIn(buildPath(fun)).hasNext) {
            fun match {
              case TypeApply(_, args) =>
                val params = fun.symbol.paramss.flatten.map { p => p.tpe }
                val genericParams = args.map(tpt => tpt.tpe)

                // Requires the first type argument to conform to Object and at least one value
                // parameter; otherwise no effect is needed.
                genericParams.lift(0) withFilter {
                  g1 => g1 <:< definitions.ObjectClass.tpe
                } flatMap { g1 =>
                  params.lift(0) map { p1 =>
                    List(lattice.ExampleEffect(List(lattice.ExampleAlloce((List(g1), List(p1))), lattice.ExampleTest(List(g1)))))
                  }
                } getOrElse Nil

              case _ => Nil
            }
          } else Nil

          // Print needs the @test effect of its first parameter type if that is a Throwable
          val effs3 = if ("scala\\..*\\.print[^.]*$".r.findAllIn(buildPath(fun)).hasNext) {
            fun match {
              case TypeApply(_, _) => 
                val params = fun.symbol.paramss.flatten.map { p => p.tpe }
                
                params.lift(0) withFilter { p1 =>
                  p1 <:< definitions.ThrowableClass.tpe
                } map { p1 => 
                  List(lattice.ExampleEffect(List(lattice.ExampleTest(List(p1)))))
                } getOrElse Nil
                
              case _ => Nil
            }
          } else Nil
          
          effs1 ++ effs2 ++ effs3
        case _ => 
          Nil
      }
    
    // None means no rule matched, which differs from Some(bottom).
    if (effs.length > 0) {
      Some(effs.foldLeft(lattice.bottom) { (acc: lattice.ExampleEffect, eff: lattice.ExampleEffect) =>
        lattice.join(eff, acc) 
      })
    } else None
  }
}
