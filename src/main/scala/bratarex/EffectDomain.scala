/*
 * Records effects on compiler trees as tree attachments, checks each tree's needed effect against
 * what it was granted, and rewrites trees so that privileges are checked at run time. adjust
 * pushes granted effects down from annotated definitions, ascriptions and lambdas to their
 * children, and check reports a message whenever a needed effect exceeds the grant. insertHas then
 * rewrites calls that involve unknown effects into cast lambdas, and wraps trees in has and
 * restrict calls on RuntimePrivileges. The pending work passes from one step to the next through
 * attachments (HasLazy, RestrictLazy, RestrictLazySimple, OriginalTree, TransformedTree) and
 * through the mutable dontAdjust map. Markers must therefore be set before insertHas reaches a
 * tree, and insertHas removes each one once it has used it.
 */
package bratarex

/**
 * Subclasses supply the compiler instance, the lattice, the extra annotation classes, the
 * unchecked-function patterns and parseAnnotationInfos. Every effect handled here has the
 * path-dependent type lattice.Effect, so only values from this one lattice are ever mixed.
 */
abstract class EffectDomain extends RelEffects with Infer with DefaultEffects {
  val global: scala.tools.nsc.Global
  import global._
  import treeInfo.Applied
  val lattice: EffectLattice

  /**
   * These are joined with the pure and unknown annotations in allEffectAnnots, which decides
   * whether an ascription counts as an effect annotation at all.
   */
  val annotationClasses: List[Symbol]
    

  /**
   * The following defs must be defined according to the effect
   */
  
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => lattice.Effect): lattice.Effect
    
  
  /**
   * Parameters
   */
  val uncheckedFunctions: List[String]
  /**
   * check and checkDefault return this list, or one message prepended to it. Because it is a val,
   * nothing they build is stored back into it.
   */
  val errors: List[String] = Nil
  var transformed: Map[Tree, Boolean] = Map()
  var dontCheck: Map[Tree, Boolean] = Map()
  /**
   * A tree mapped to true keeps forwarding the effect it inherited in adjust and preAdjust,
   * instead of applying its own ascribed or inferred effect. Entries are written only through
   * updateDontAdjust.
   */
  var dontAdjust: Map[Tree, Boolean] = Map()
  var lambdaEffectForce: Map[Tree, lattice.Effect] = Map()
  /**
   * insertHas sets this to the symbol of the last definition tree it visited, and checkDefault
   * includes it in its error text.
   */
  var symbol: Symbol = null

  /** 
   * Operation mode
   * 0 = Default -> privileges passed as a set
   * 1 = Simple -> privileges encoded as an integer
   * _ = No blame -> no blame information for contract violations
   */
  val mode = 0 /* default */
 
  /**
   * Attachment for effects
   */
  def adjust(tree: Tree, xi: lattice.Effect): Unit = {
    // lattice.Effect is an abstract type, so the attachment is keyed by the lattice's class-tag
    // evidence, and getEffect must read it with the same evidence. A later call replaces the
    // earlier effect rather than adding to it.
    tree.updateAttachment(xi)(lattice.ctEvidence);
  }
  
  def adjustRel(tree: Tree, rel: RelEffectList): Unit = {
    tree.updateAttachment(rel);
  }
  
  def getEffect(tree: Tree): lattice.Effect = {      
    // A tree that was never adjusted reads as lattice.default.
    return tree.attachments.get[lattice.Effect](lattice.ctEvidence).getOrElse(lattice.default);
  }
  
  def getRelEffects(tree: Tree): RelEffectList = {
    // A tree without a relative-effect attachment reads as an empty RelEffectList.
    return tree.attachments.get[RelEffectList].getOrElse(new RelEffectList(Nil));
  }
  
  def adjustChildren(tree: Tree, xi: lattice.Effect): Unit = {
    // Only direct children are updated; grandchildren keep what they had until adjustChildrenRec
    // or a later adjust reaches them.
    tree.children.map(adjust(_, xi));    
  }
  
  def adjustChildrenRel(tree: Tree, rel: RelEffectList): Unit = {
    tree.children.map(adjustRel(_, rel));    
  }
  
  def adjustChildren(tree: Tree, xi: lattice.Effect, rel: RelEffectList): lattice.Effect = {
    adjustChildren(tree, xi);
    adjustChildrenRel(tree, rel);
    return xi;
  }
  
  /**
   * Forwards the tree's own stored effect and relative effects one level down, so children inherit
   * whatever an ancestor already pushed to this tree. The return value is that effect.
   */
  def adjustChildren(tree: Tree): lattice.Effect = {    
    val x = getEffect(tree);
    adjustChildren(tree, x);
    adjustChildrenRel(tree, getRelEffects(tree));

    return x;
  }
  
  def adjustChildrenRec(tree: Tree, xi: lattice.Effect): Unit = {
    // Depth-first: every descendant receives xi, not only the direct children.
    tree.children.map{e => adjust(e, xi); adjustChildrenRec(e, xi)};    
  }
  
  def adjustChildrenRelRec(tree: Tree, rel: RelEffectList): Unit = {
    tree.children.map{e => adjustRel(e, rel); adjustChildrenRelRec(e, rel)};    
  }
  
  def adjustChildrenRec(tree: Tree, xi: lattice.Effect, rel: RelEffectList): lattice.Effect = {
    adjustChildrenRec(tree, xi);
    adjustChildrenRelRec(tree, rel);
    return xi;
  }  
  
  def adjust(tree: Tree, xi: lattice.Effect, rel: RelEffectList): Unit = { 
    adjust(tree, xi);
    adjustRel(tree, rel);
  }

  /**
   * Hook for refining the effect of a tree, identity by default
   */
  def updateEffect(tree: Tree, effect: lattice.Effect, rtpe: Type): lattice.Effect = {
    // adjust, check, checkDefault and insertHas pass every annotated or needed effect through this
    // hook, together with the relevant result type, before using it.
    return effect;
  }
  
  /**
   * preAdjust does nothing unless an override returns Some.
   */
  def annotateEffect(tree: Tree): Option[lattice.Effect] = None;
  
  /**
   * Attachment for overriding needed effects
   */
  def overrideNeededEffects(tree: Tree, xi: lattice.Effect): Unit = {
    // Stored under its own evidence, so it sits beside the granted-effect attachment instead of
    // replacing it. check prefers this value over neededEffect.
    tree.updateAttachment(lattice.constructNeededEffect(xi))(lattice.ctEvidenceOverrideEffect);
  }
  
  def getNeededEffect(tree: Tree): Option[lattice.Effect] = {
    tree.attachments.get[lattice.OverrideEffect](lattice.ctEvidenceOverrideEffect).map{n => Some(n.e)}.getOrElse(None)
  }  
  
    /**
   * Attachment for processed annotations
   */
  
  case class AnnProcessed(){}
  
  /**
   * Marks the tree so that preAdjust applies an annotated effect to it at most once.
   */
  def annProcessed(tree: Tree) = {
    tree.updateAttachment(new AnnProcessed());
  }
  
  def isAnnProcessed(tree: Tree): Boolean = {
    return (tree.attachments.get[AnnProcessed].isDefined);
  }
  
  /**
   * Adjust methods
   */
  
  def collectAnnots(typed: Typed): (List[AnnotationInfo], Tree) = {
    val annots = typed.tpt.tpe.annotations
    return typed.expr match {
      case typed @ Typed(_, _) => {
        val (restAnnots, expr) = collectAnnots(typed)
        (annots ::: restAnnots, expr)
      }
      case tree => (annots, tree)
    }
  }
  
  /**
   * Joins the effects of the direct children only, starting from bottom, so a tree with no
   * children gives bottom. A child with no symbol adds bottom; an anonymous-function child is
   * inferred recursively. Any other child adds the effect parsed from its symbol's result-type
   * annotations, without the body being looked at.
   */
  def infersEffects(tree: Tree): lattice.Effect = {
    val childrenEffects = tree.children.map{child =>
    	if (child.symbol == null)
    		(lattice.bottom)
    	else if (child.symbol.isAnonymousFunction)
    		infersEffects(child)
    	else 
            fromAnnotationList((child.symbol.info.finalResultType.annotations))
    }

    return childrenEffects.foldLeft(lattice.bottom)((effects, eff) => lattice.join(effects, eff));
  }
  
  /**
   * Marks every Typed nested under this one, but not this one itself, as dontAdjust. adjust has
   * already merged all their annotations into the outer ascription, so the inner ones just forward
   * the effect they inherit.
   */
  def typedDontAdjust(typed: Typed): Unit = {
    typed.expr match {
      case typed @ Typed(expr1, tpt) => {
        updateDontAdjust(typed);
        typedDontAdjust(typed);   
       }
      case _ => {}
    }
  }  

  /**
   * Only acts when annotateEffect yields an effect and the tree is not yet marked as processed. It
   * schedules a restrict to that effect, unless the tree is dontAdjust. It records the tree as its
   * own OriginalTree and calls insertHasTree whenever lattice.diff of the new and current strict
   * privileges is not at or below bottom. Finally it stores the new effect and re-stores the
   * relative effects read before.
   */
  def preAdjust(tree: Tree) = {
    //Typed pre-adjust
    val annEffs = annotateEffect(tree);
    annEffs.map((a) => println(tree, a))
    
    if (!isAnnProcessed(tree)) {
      annEffs.map(newExpected => {
        val rel = getRelEffects(tree)
        println("what to do now?")
        println("adding has?")
        import lattice._
        val E1 = getStrictPrivileges(newExpected);
        val E = getStrictPrivileges(getEffect(tree))

        if (!dontAdjust.getOrElse(tree, false))        	
        	insertRestrictLazy(tree, newExpected);
        
        tree.updateAttachment(OriginalTree(tree));
        val deltas = diff(E1, E)
        if (!(lte(deltas, bottom)))
          insertHasTree(tree, deltas)
            
        println("adjusting to " + newExpected);      	
        adjust(tree, newExpected);
        adjustRel(tree, rel);
        annProcessed(tree);
      })
    }
  }
  
  /**
   * setParent attaches one of these to each direct child of a tree. within follows these links
   * upward.
   */
  case class Parent(tree: Tree){}
  
  def setParent(tree: Tree) = {
    tree.children.map((child) => {
      child.updateAttachment(Parent(tree));
    })
  }
  def getParent(tree: Tree): Option[Parent] = {
    return tree.attachments.get[Parent];
  }

  /**
   * A tree whose symbol is null stops the search with false, even if an ancestor would match.
   * Otherwise the regex may match anywhere in the symbol's full name. Example: "foo" matches
   * "a.foo.Bar.baz". If there is no match, the search repeats on the Parent-linked ancestor.
   */
  def within(tree: Tree, path: String): Boolean = {
    if (tree.symbol == null)
      return false;
    return path.r.findAllIn(buildPath(tree.symbol)).hasNext || getParent(tree).map((p) => within(p.tree, path)).getOrElse(false);
  }
  
  
  /**
   * Changes only attachments and always returns the tree it was given, never a new one.
   */
  def adjust(tree: Tree): Tree = {
    tree match {

      /**
       * Typed
       */

      case typed @ Typed(expr, tpt) => {
        // If an annotation is found we will update it to the new expected effect
        val (annots, expr1) = collectAnnots(typed)

        // All effect annotations found along the ascription chain together define the effect and
        // relative effects given to the children. A Typed that typedDontAdjust marked as nested
        // just forwards what the outer ascription pushed to it.
        if (existsEffectAnnotation(annots)) {
          val newExpected = fromAnnotationList(annots)
          val rel = new RelEffectList(relFromAnnotationList(annots))

          typedDontAdjust(typed)

          if (dontAdjust.getOrElse(tree, false)) {
            adjustChildren(tree)
          } else {
            adjustChildren(tree, newExpected, rel)
          }
        } else {
          adjustChildren(tree)
        }
      }

      /**
       * Definitions
       */
      case TypeDef(_, _, _, _) | DefDef(_, _, _, _, _, _) | ClassDef(_, _, _, _) | ModuleDef(_, _, _) | Function(_, _) => {
        //For anonymous functions
        //They should not have annotations, the effect should be inferred from the body

        if (tree.symbol.isAnonymousFunction) {

          if (dontAdjust.getOrElse(tree, false)) {
            adjustChildren(tree)
          } else {
            val relEffects = getRelEffects(tree)
            adjustChildren(tree, infersEffects(tree), relEffects)
          }

        } else {
          // Synthetic definitions get top. All others get the effect of their result-type
          // annotations, refined by updateEffect, and that effect goes to their children.
          val annotatedEffects = if (tree.symbol.isSynthetic) lattice.top else fromAnnotationList(tree.symbol.info.finalResultType.annotations)
          val rel = new RelEffectList(relFromAnnotationList(tree.symbol.info.finalResultType.annotations));

          val updatedEffects = updateEffect(tree, annotatedEffects, tree.symbol.info.finalResultType);

          adjustChildren(tree, updatedEffects, rel)
          
          // Must follow adjustChildren, which has just given the parameter ValDefs the
          // definition's effect. This call overrides that effect with top.
          fixPermissionsOfDefaultArguments(tree, rel);
        }

      }

      /**
       * Needed Effects
       */
      //For now we only override effects for Apply, TypeApply
      case Apply(expr, args) => {

        // The needed effect is stored as an override on the function part, so check uses it there
        // instead of the function's own neededEffect.
        neededEffect(tree).map((e: lattice.Effect) => {

          overrideNeededEffects(expr, e)
        })      
      	
        adjustChildren(tree);
      }
      case TypeApply(expr, args) => {

        neededEffect(tree).map((e: lattice.Effect) => { 
          overrideNeededEffects(expr, e) 
        })
      	
        adjustChildren(tree);
      }

      case _ => {        
        adjustChildren(tree);
      }
    }

    return tree
  }

  /**
   * Only DefDefs are affected: each direct ValDef child, that is each value parameter, gets top
   * together with the given relative effects.
   */
  def fixPermissionsOfDefaultArguments(tree: Tree, rel: RelEffectList) = {	 
    tree match {
      case DefDef(_, _, _, _, _, _) => {
        //Set effects of default arguments methods to top
        tree.children.map(child => {
          child match {
            case ValDef(_, _, _, _) => {
              adjust(child, lattice.top, rel)
            }
            case _ => {}
        
           }
        })
      }
      case _ => {}
    }
  }
  
  
  
	// Return the expected effects
  
  def neededEffect(tree: Tree): Option[lattice.Effect] = None;
  
  /**
   * The needed effect is the override attachment if one exists, otherwise neededEffect. When the
   * tree has a symbol that value first goes through updateEffect; when it has none, no
   * updateEffect call is made. A missing effect counts as bottom. Example: granted xi, needed n
   * with n not <= xi gives exactly one message naming both.
   */
  def check(tree: Tree): List[String] = {
    import lattice.EffectOps
    val xi = getEffect(tree);

    val updatedEffect =
    	if (tree.symbol == null)
    		neededEffect(tree).getOrElse(lattice.bottom)
    	else 
    		updateEffect(tree, neededEffect(tree).getOrElse(lattice.bottom), tree.symbol.info.resultType);

    getNeededEffect(tree).getOrElse(updatedEffect) match {
      case n if (n <= (lattice.bottom)) => {
        //If the needed effect is bottom there is nothing to check 
        checkDefault(tree);
      }
      case n => {        
        if (n <= xi) {
          //The current effect is less than or equal to the granted privileges
          errors;
        } else {
          println("for " +"tree " + tree + " " + annotationClasses + " checking if " + n + " <= " + xi)
          ("Expression does not have enough privileges to do that operation. " +
            "\nGranted priv.:" + xi +
            "\nRequired priv.:" + n) :: errors;
            
        }
      }
    }
  }
  
  /**
   * Only method references written as Ident or Select are checked; every other shape returns
   * errors unchanged.
   */
  def checkDefault(tree: Tree): List[String] = {
    import lattice.EffectOps
        
    val sym = tree.symbol;
    tree match {
      case Ident(_) | Select(_, _)  if sym.isMethod => {
        sym.isPrimaryConstructor match { 
          // Object's primary constructor, recognised by its printed name, needs no privileges.
          case true if (sym.toString == "constructor Object") => {
            errors
          }
          case _ => {
            // Full names matching any uncheckedFunctions regex are exempt.
            isUncheckedFun(sym, uncheckedFunctions) match {
              case (false) => {
                val s = buildPath(sym);          		  
                if (s != "<error>"){

                  val privileges = getEffect(tree);

                  val annotatedEffects = fromAnnotationList(tree.symbol.info.finalResultType.annotations);
                  val updatedEffects = updateEffect(tree, annotatedEffects, tree.symbol.info.finalResultType);

                  // A shortfall is reported only if the tree has no relative effect and was not
                  // produced by a rewrite. Trees with the TransformedTree marker hold runtime
                  // checks instead.
                  if (!(updatedEffects <= privileges) && !hasRelativeEffect(tree) && !isTransformed(tree)) {
                    ("-Expression " + tree +"-"+ symbol + "-"+buildPath(sym)+"-"+uncheckedFunctions+"-"+updatedEffects+ "- does not have enough privileges to do that operation. " +
                      "\nGranted priv.:" + privileges +
                      "\nRequired priv.:" + updatedEffects) :: errors 
                  } else {
                    errors
                  }
                } else {
                  errors
                }
              }
              case (true) => errors
            }
          }
        }
      }
      case This(_) => errors
      case _ => errors
    } 
  }       
  
  /**
   * Lazy, so the root mirror is asked for the class only on first use, once global is available.
   */
  final lazy val pureClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.pure"))
  
  final lazy val unknownClass = rootMirror.getClassByName(newTypeName("scala.annotation.effects.unknown"))
  
  final lazy val allEffectAnnots = (
    pureClass ::
    unknownClass ::
    annotationClasses
  )
 
  final def existsEffectAnnotation(annotations: List[AnnotationInfo]): Boolean = 
    annotations.exists(ann => 
      allEffectAnnots.contains(ann.atp.typeSymbol))
    
  final def fromAnnotation(tpe: Type): lattice.Effect =  
    fromAnnotationList(tpe.finalResultType.annotations);
  
  /**
   * Picks the fallback effect first, and unknown wins over pure: annotations containing both give
   * lattice.unknown, and neither gives top. parseAnnotationInfos then receives that fallback as a
   * by-name default to the domain-specific annotations.
   */
  final def fromAnnotationList(annots: List[AnnotationInfo]): lattice.Effect = {    
            
    val hasPure = annots.exists(_.atp.typeSymbol == pureClass)
    val hasUnknown = annots.exists(_.atp.typeSymbol == unknownClass)

    val effect =

      if (hasUnknown) {
        lattice.unknown
      } else if (hasPure) {
    	lattice.effectForPureAnnotated
      } else {
        lattice.top
      }

    parseAnnotationInfos(annots, effect)
  }
  
  
    /**
   * Building path to method
   */
  def isFunctionX(sym: Symbol, tpe: Type): Boolean = {
    tpe match {
      case TypeRef(_, sym1, args) if (args.length - 1 > 0 && sym1 == definitions.FunctionClass(args.length - 1)) => true
      case RefinedType(parents, _) => parents.exists(isFunctionX(sym, _))
      case _ => false
    }
  }
    
  /**
   * Gives the symbol's full name, for example "scala.Predef.println".
   */
  def buildPath(sym: Symbol): String = {
    return sym.fullName;
  }
     
  /**
   * Each string is an unanchored regex, so any partial match counts. Example: "println" matches
   * "scala.Predef.println". An empty list gives false.
   */
  def isUncheckedFun(sym: Symbol, l: List[String]): Boolean = {

    val path = buildPath(sym)    
    l.foldLeft(false)((unchecked, s) => {
      unchecked || s.r.findAllIn(path).hasNext;
    });
  }

  /**
   * Builds "<package path><enclosing class name>.<member name>" for references, definitions and
   * type applications. A selection on a New prefix uses the printed type tree instead. Every other
   * shape gives "<error>".
   */
  def buildPath(tree: Tree): String = {        
    val sym = tree.symbol;
    tree match {
      case s@Select(qualifier, selector) if qualifier.symbol != null => {
        buildPackagePath(sym) + sym.enclClass.nameString + "." + s.name.decoded
      }
      case s@Select(New(tpt), name) => {
        tpt.toString + "." + s.name
      }      
      case i @ Ident(_) if (sym != null) => {
        buildPackagePath(sym) + sym.enclClass.nameString + "." + i.name.toString
      }
      case d@DefDef(mods, name, tparams, vparamss, tpt, rhs) if (sym != null) => {
        buildPackagePath(sym) + sym.enclClass.nameString + "." + d.name.toString
      }
      case TypeApply(fun, targs) => {
        buildPackagePath(sym) + sym.enclClass.nameString + "." + sym.name.decoded
      }
      case _ => "<error>"
    }
  }
  
  /**
   * Accumulates package names in s, each followed by ".". It prepends the enclosing package's name
   * and recurses from that package, stopping at null or when no enclosing package exists.
   */
  def buildPackagePath(sym: Symbol, s: String = ""): String = {    
    sym match {
      case null => s
      case _ => {
        val pack = sym.enclosingPackage
        pack.exists match {
          case true => buildPackagePath(pack, pack.nameString + "." + s)
          case _ => s
        }        
      }      
    }
    
  }
    
  /**
   * Same regex test as the symbol variant, but on the tree-based path, which may be "<error>".
   */
  def isUncheckedFun(tree: Tree, l: List[String]): Boolean = {
    val path = buildPath(tree)
    l.foldLeft(false)((unchecked, s) => {
      unchecked || s.r.findAllIn(path).hasNext;
    });
  }

  /**
   * Transformation Maps
   */
  case class OriginalTree(tree: Tree){}
  
  /**
   * Wraps a reference e1 in a lambda whose body applies e1 to fresh parameters. That application
   * carries a pending has for the strict privileges E1 holds beyond E2, plus a pending restrict to
   * E2. Function-typed parameters are themselves wrapped one level deeper, with the direction
   * flipped each time.
   */
  def insertCast(e1: Tree, E1: lattice.Effect, E2: lattice.Effect, e2s: List[List[Tree]], originalTree: Tree, currentOwner: Symbol, targs: List[Tree]): Tree = {

    // The name x$<lvl>$<index+from> matches the one listofValDef gives the same parameter.
    // Example: level 0, second list, from 2, index 0 gives x$0$2.
    def listofIdent(params: List[Symbol], e2ParamTypes: List[Type], lvl: Int = 0, 
        from: Int, inverted: Boolean, castToPoly: List[Boolean]): List[Tree] = {
      params.zipWithIndex map {
        case (symbol, index) => {
          val x = Ident(newTermName("x$" + lvl + "$" + (index + from)));
          					
          val e1Sym = symbol.tpe.member(newTermName("apply"));
          val e2Sym = e2ParamTypes(index).finalResultType.member(newTermName("apply"));

          // A function-typed parameter is itself cast, with its apply symbols swapped when
          // inverted, so argument functions are checked in the opposite direction to the outer
          // call.
          if (isFunctionX(symbol, symbol.tpe.dealias)) { //Functions as parameter     					    					

            val (newe1, newe2) = inverted match {
              case true =>  (e2Sym, e1Sym)
              case false => (e1Sym, e2Sym)
            }
            
            val poly = isPolymorphic(newe2)
            
            val E1 = fromAnnotationList(newe1.tpe.finalResultType.annotations)
            val E2 = fromAnnotationList(newe2.tpe.finalResultType.annotations)
            
            val E2latent = latent(newe2, Map(), Map(), getRelEffects(originalTree))

            // Only an explicit true flag for this index suppresses the has; a missing flag counts
            // as false.
            val insertHas = castToPoly.lift(index).getOrElse(false) match {
              case true => false
              case _ => true
            }
            
            castAsLambda(x, E1, E2latent, e1Sym, e2Sym.typeSignatureIn(e2ParamTypes(index).finalResultType).paramss.map { _.map { _.tpe } },
              lvl + 1, symbol.tpe.finalResultType, Nil, !inverted, poly, insertHas);    					    					    					
          } else
            x;
        }
      }
    }

    // e2ListType here is the flattened list of parameter types across all lists, so index + from
    // selects this parameter's type from it.
    def listofValDef(params: List[Symbol], lvl: Int = 0, from: Int = 0, e2ListType: List[Type]): List[ValDef] = {
      params.zipWithIndex map {
        case (symbol, index) =>
          ValDef(Modifiers(Flag.PARAM | Flag.SYNTHETIC), newTermName("x$" + lvl + "$" + (index + from)), TypeTree(e2ListType(index + from)), EmptyTree);
      }
    }

    def castAsLambda(e1: Tree, E1: lattice.Effect, E2: lattice.Effect, e1ApplySym: Symbol, e2ListType: List[List[Type]], lvl: Int, e1FinalType: Type, targs: List[Tree], inverted: Boolean = true, castToPoly: List[List[Boolean]] = Nil, insertHas: Boolean = true): Tree = {

      // The first list is numbered from 0 and each later list continues the count. Example: lists
      // of sizes 2 and 1 give x$l$0, x$l$1, then x$l$2. With no parameter lists the result is func
      // applied to an empty list.
      def buildApply(func: Tree, argss: List[List[Symbol]], argTypess: List[List[Type]]): Apply = {

        val base = Apply(func, listofIdent(argss.headOption.getOrElse(Nil),
                                 argTypess.headOption.getOrElse(Nil), lvl, 0, inverted, 
                                 castToPoly.headOption.getOrElse(Nil)));

        var from = argss.headOption.getOrElse(Nil).length;
        
        if (argss.length > 0) {
          // List n after the first takes the flags of list n; a list with no flags gets none.
          val rest = argss.tail zip argTypess.tail zip castToPoly.drop(1).padTo(argss.length - 1, Nil);
          rest.foldLeft(base) { (apply, argsPoly) => 
            val oldFrom = from;
            val args = argsPoly._1;
            from = from + args._1.length;
                
            Apply(apply, listofIdent(args._1, args._2, lvl, oldFrom, inverted, argsPoly._2));
          }
        } else {
          base
        }          
      }

      // Builds one curried Function per parameter list, using the same names and offsets as
      // buildApply. Each one is marked dontAdjust so adjust infers nothing for it.
      def buildLambda(symbolss: List[List[Symbol]], lvl: Int, from: Int, body: Tree): Tree = {
        symbolss match {
          case Nil => body
          case x :: xs => 
            val lambda = Function(listofValDef(x, lvl, from, e2ListType.flatten), buildLambda(xs, lvl, from + x.length, body));

            updateDontAdjust(lambda);
            lambda;
        }
      }

      // The has check is for sE1_E2: the strict privileges of E1 that lattice.diff finds beyond
      // those of E2.
      val sE2 = lattice.getStrictPrivileges(E2);
      val sE1 = lattice.getStrictPrivileges(E1);
      val sE1_E2 = lattice.diff(sE1, sE2);

      val paramsE1 = e1ApplySym.typeSignatureIn(e1FinalType).paramss;

      val expr = if (targs.length > 0) TypeApply(e1, targs) else e1
      val applyFun = e1 match {
        // When e1 is a plain reference and its apply takes no parameter lists, the reference
        // itself, with its type arguments, is used as the body and no Apply is built.
        case Ident(_) | Select(_, _) if (e1ApplySym.typeSignatureIn(e1FinalType).paramss.length <= 0) => 
          expr;
        case _ => 
          buildApply(expr, paramsE1, e2ListType);
      }

      // Both checks are only attachments on applyFun, since updateAttachment returns the same
      // tree. They turn into code when insertHas reaches this tree through its isTransformed
      // branch.
      val hasLambda = if (insertHas) insertHasLazy(applyFun, sE1_E2) else applyFun
              
      applyFun.updateAttachment(OriginalTree(originalTree));
      
      val restricted = insertRestrictLazy(hasLambda, E2);
      

      val lambda = 
        // A callee without parameter lists becomes a parameterless thunk.
        if (paramsE1.length > 0)           
          buildLambda(paramsE1, lvl, 0, restricted);
        else
          new Function(Nil, restricted);

      updateDontAdjust(lambda);

      // Marking the body as transformed makes a later insertHas only materialize the pending
      // checks, instead of casting the call again.
      setTransformed(applyFun);
      setTransformedRec(restricted);

      return lambda;
    }

    // Level 0, with the argument types taken from the actual argument trees rather than from the
    // callee's declaration.
    return castAsLambda(e1, E1, E2, e1.symbol, e2s.map(l => l.map(_.tpe)), 0, e1.symbol.tpe.finalResultType, targs);
  }
  
  
  /**
   * The strict privileges needed beyond those granted, as computed by lattice.diff. It is bottom
   * when the tree has no needed effect.
   */
  def delta(tree: Tree): lattice.Effect = {
    import lattice._
    val granted = lattice.getStrictPrivileges(getEffect(tree))
    val needed = neededEffect(tree).map(lattice.getStrictPrivileges(_)).getOrElse(lattice.bottom);
    diff(needed, granted);     
  }
  
  /**
   * A null or missing symbol, or no argument types at all, gives false even when E_1 or E_2 is
   * unknown. Otherwise the result is true if either effect is unknown, or if a parameter of e1 has
   * no argument type at the same flattened index. Example: three parameters against two argument
   * types gives true at index 2. A function-typed parameter with an unknown nested signature also
   * gives true.
   */
  def isE1Unk(e1ApplySym: Symbol, E_1: lattice.Effect, E_2: lattice.Effect, e2ListType: List[List[Type]], e1FinalType: Type): Boolean = {
    
    if (e1ApplySym == null || !e1ApplySym.exists)
      return false;
    
    val paramsE1 = e1ApplySym.typeSignatureIn(e1FinalType).paramss;

    val e2ParamTypes = e2ListType.flatten;
        
    if (e2ParamTypes.size > 0) {
      E_1.unknown || 
      E_2.unknown ||
      paramsE1.flatten.zipWithIndex.foldLeft(false){ 
        case (isUnk, (symbol, index)) => {
      
        val e1Sym = symbol.tpe.member(newTermName("apply"))
      
        if (e2ParamTypes.isDefinedAt(index)) {
          val e2Sym = e2ParamTypes(index).finalResultType.member(newTermName("apply"));

          val E1 = fromAnnotationList(e1Sym.tpe.finalResultType.annotations)
          val E2 = fromAnnotationList(e2Sym.tpe.finalResultType.annotations)
             
          if (isFunctionX(symbol, symbol.tpe)) {
            isUnk || isE1Unk(e1Sym, E1, E2, e2Sym.paramss.map { _.map { _.tpe } }, symbol.tpe.finalResultType);
          } else 
            isUnk;
        } else //Identifier without equivalent, i.e. we reach unknown - hence true        
          true
      }
    }
    } else {
      false
    }
    
  } 

  /**
   * The main rewrite for a single tree, returning a replacement tree. A tree that already bears
   * the transformed marker only has its pending has and restrict attachments turned into code. Any
   * other tree may have its call cast, have a pending restrict wrapped around it, and then be
   * wrapped in a has check for its missing privileges.
   */
  def insertHas(tree: Tree, currentOwner: Symbol): Tree = {
    
    import lattice._

    // A call is cast only when its flattened argument count equals the callee's declared parameter
    // count and an unknown effect is involved: in the grant, in the callee, or in a function-typed
    // parameter.
    def buildCastedTree(tree: Tree): Tree = {

      def buildApply(select: Tree, argss: List[List[Tree]]): Tree = {
        val base = Apply(select, argss.headOption.getOrElse(Nil));
        setTransformed(base);

        if (argss.length > 0)
          argss.tail.foldLeft(base) { (apply, args) =>
            val a = Apply(apply, args);
            setTransformed(a);
            a
          }
        else
          base
      }

      val Applied(fun, targs, argss) = tree

      val (unaryArgs, repeatedArgs) = splitRepeatedParamss(fun.symbol.paramss, argss)

      val E = getEffect(tree)
      val sE = lattice.getStrictPrivileges(E)

      // The callee's effect joins its annotated effect with its latent effect, then goes through
      // updateEffect.
      val E1An = fromAnnotation(fun.symbol.info) u computeLatentEffect(tree)
      val E1 = updateEffect(tree, E1An, fun.symbol.info.finalResultType)
      val sE1 = lattice.getStrictPrivileges(E1)

      // Folds in, starting from bottom, the inferred effects of the arguments that
      // splitRepeatedParamss places in its first result.
      val E2 = unaryArgs.toList.foldLeft(lattice.bottom)((effects, arg) => lattice.join(effects, infersEffects(arg._2)))
      val sE2 = lattice.getStrictPrivileges(E2)

      val sE1_E = lattice.diff(sE1, sE)

      val isUnkRec = isE1Unk(fun.symbol, E1, E2, argss.map(l => l.map(_.tpe)), fun.symbol.tpe.finalResultType)

      val unknown = E.unknown || E1.unknown || isUnkRec

      val params = fun.symbol.paramss.flatten

      val cTree =
        if (params.size == argss.flatten.length && unknown && (!lattice.lte(sE1_E, lattice.bottom) || E.unknown || E1.unknown || isUnkRec)) {
          val typedLambda = insertCast(fun, E1, E, argss, tree, currentOwner, targs)

          // Calls the cast lambda's apply with the original argument lists and types the result.
          // Both the result and its function part are marked transformed, so they are never cast
          // again.
          val typedTree = typer.typed(buildApply(Select(typedLambda, newTermName("apply")), argss))

          val Apply(s, _) = typedTree

          setTransformed(s)
          setTransformed(typedTree)

          typedTree.updateAttachment(OriginalTree(tree))

          // The replacement takes over the original call's effect and relative effects, for itself
          // and its direct children.
          adjust(typedTree, getEffect(tree), getRelEffects(tree))
          adjustChildren(typedTree, getEffect(tree), getRelEffects(tree))

          // Symbols that the typer gave to its own owner are moved under the definition now being
          // processed.
          typedTree.changeOwner((typedLambda.symbol.owner, currentOwner))

          typedTree
        } else {
          tree
        }

      cTree
    }
    
    // A pending has goes on first, and a pending restrict is wrapped around it. The restrict
    // attachment is removed so the same restriction is not inserted a second time.
    if (isTransformed(tree)) {
      val adjustedTree = tree.attachments.get[HasLazy].map{ hasLazy => 
        insertHasTree(tree, hasLazy.phi)
      }.getOrElse(tree);
      
      tree.attachments.get[RestrictLazy].map{ newPrivileges => 
        val newTree = insertRestrictTree(adjustedTree, newPrivileges, tree);
        tree.removeAttachment[RestrictLazy];
        newTree
      }.getOrElse{ 
        adjustedTree; 
      }
    } else {
      
      if (tree.isInstanceOf[TypeDef] || tree.isInstanceOf[DefDef] || tree.isInstanceOf[ClassDef] || tree.isInstanceOf[ModuleDef] || tree.isInstanceOf[Function]) {
        // The body of a method whose symbol prints as "method main" is restricted to the effect of
        // its first non-ValDef child, or to the method's own effect when there is none.
        if (tree.symbol.toString.contains("method main")) {
          val DefDef(mods, name, tparams, vparamss, tpt, rhs) = tree
          val validChildren = tree.children.filter((c) => !c.isInstanceOf[ValDef])

          val xi = validChildren.headOption match {
            case Some(x) => getEffect(validChildren(0));
            case None => getEffect(tree)
          }

          insertRestrictLazy(rhs, xi);
        }
        
        symbol = tree.symbol;
      }
      
      val sym = tree.symbol;

      // Every Apply is tried as a cast. TypeApply, Ident and Select are tried only when they refer
      // to a method.
      val castedTree = tree match {
        case apply @ Apply(expr, args) => {
          buildCastedTree(tree);

        }
        // A type-applied call with no argument list, e.g. an implicit, is cast with its type arguments.
        case TypeApply(fun, targs) if (sym.isMethod) =>
          buildCastedTree(tree);
        case i @ Ident(name) if (sym.isMethod) => 
          buildCastedTree(tree);

        case s@Select(qualifier, selector) if (sym.isMethod) =>
          buildCastedTree(tree);

        case _ => {

          tree
        }
      }

      // A restriction scheduled earlier, by adjust, preAdjust or the main-method case, is wrapped
      // around the possibly cast tree. The attachment is removed first.
      val restrictedTree = tree.attachments.get[RestrictLazy].map{ newPrivileges => 
        tree.removeAttachment[RestrictLazy];
        
        insertRestrictTree(castedTree, newPrivileges, tree);
      }.getOrElse(castedTree);

      // An effect ascription schedules a restrict on the inner expression, unless it is
      // dontAdjust. That restrict turns into code only when insertHas later visits that
      // expression. The has delta is then the ascribed strict privileges diffed against the
      // current ones; any other tree uses delta.
      val deltas: lattice.Effect = tree match {
        case t @ Typed(expr, tpt) => {
          val (annots, expr1) = collectAnnots(t)

          if (existsEffectAnnotation(annots)) {
            val newExpected = fromAnnotationList(annots)
            val E1 = getStrictPrivileges(newExpected);
            val E = getStrictPrivileges(getEffect(tree))

            if (!dontAdjust.getOrElse(tree, false))
              insertRestrictLazy(expr1, newExpected);

            expr1.updateAttachment(OriginalTree(tree))

            diff(E1, E)
          } else {
        	delta(tree)
          }
        }
        case _ => {
      	delta(tree)
        }
      }

      // With nothing missing the tree is returned as it is. Otherwise it is marked transformed and
      // wrapped in a has block.
      if ((lte(deltas, bottom))) {
        restrictedTree
      } else {

        setTransformed(tree);
        insertHasTree(restrictedTree, deltas);
      }
    }
  }
  
  /**
   * A later call for the same tree replaces the earlier entry.
   */
  def updateDontAdjust(tree: Tree, bool: Boolean = true) = {
    dontAdjust = dontAdjust + (tree -> bool);
  }
  
  /**
   * Marks every node of tree as transformed, but stops at until, which is left unmarked together
   * with everything below it.
   */
  def setTransformedUntil(tree: Tree, until: Tree): Unit = {
	if (until == tree) {
	  //Do nothing
	}
	else {
	  setTransformed(tree);
	  tree.children.map((c) => setTransformedUntil(c, until));
	}  
  }
  
  // Builds Block(List(has call), tree) and types it. In set mode the call gets the privileges as a
  // Set; in the other modes it gets the lattice's integer encoding. Except in no-blame mode, it
  // also gets the original tree's text, source and line. The block and every node inside it,
  // including the wrapped tree's subtree, receive the wrapped tree's effect and relative effects.
  def insertHasTree(tree: Tree, phi: lattice.Effect): Tree = {
    phi match {
      case a if (lattice.lte(a, lattice.bottom)) => {
        tree
      }
      case _ => {    
        
        // Blame points at the recorded source tree when there is one, not at intermediate
        // rewrites.
        val originalTree = tree.attachments.get[OriginalTree].getOrElse(new OriginalTree(tree)).tree;
        
        // Removing the pending has keeps the isTransformed branch of insertHas from inserting the
        // same check again.
        tree.removeAttachment[HasLazy];
        
        val transformedDeltas = lattice.getStrictPrivilegesTree(phi).asInstanceOf[List[Tree]];
        
      	
        val newCode = mode match {        
          case 0 => { //default - set
        	Apply(Select(Ident(reify(runtimePrivileges.RuntimePrivileges).tree.symbol), newTermName("has")), 
            		List(
            		    Apply(Select(Select(Ident(reify(scala.Predef).tree.symbol), newTermName("Set")), 
                	        newTermName("apply")), 
                	        transformedDeltas), Literal(Constant(originalTree.toString)), 
                	        Literal(Constant(originalTree.pos.source.toString)),
                	        Literal(Constant(originalTree.pos.line))))
          }
          case 1 => { //simple - encoding
        	Apply(Select(Ident(reify(runtimePrivileges.RuntimePrivileges).tree.symbol), newTermName("hasSimple")), 
            		List(
            		    Literal(Constant(lattice.getStrictPrivilegesSimple(phi))),             		    
                	        Literal(Constant(originalTree.toString)), 
                	        Literal(Constant(originalTree.pos.source.toString)),
                	        Literal(Constant(originalTree.pos.line))))
          }
          case _ => { //no blame
        	Apply(Select(Ident(reify(runtimePrivileges.RuntimePrivileges).tree.symbol), newTermName("hasNoBlame")), 
            		List(
            		    Literal(Constant(lattice.getStrictPrivilegesSimple(phi))))
                	 )
          }
          
        }          

        setTransformed(tree);
        
        val newTree = typer.typed{Block(List(newCode), tree)}
        
        val xi = getEffect(tree);
        val rel = getRelEffects(tree);
        
        // Only the generated wrapper nodes are newly marked here; tree itself was already marked
        // above.
        setTransformedUntil(newTree, tree);
        
        adjustChildrenRec(newTree, xi, rel);        	      
        adjust(newTree, xi, rel);
        
        newTree;
      }  
    }        
  }
  
  // Produces restrict(privileges, blame...)(tree), a curried call whose second argument list is
  // the wrapped tree. Set mode uses the privilege trees in newPrivileges. The other modes read the
  // integer from oTree's RestrictLazySimple attachment and use 0 when there is none. oTree can
  // differ from tree, as when insertHas wraps a cast tree.
  def insertRestrictTree(tree: Tree, newPrivileges: RestrictLazy, oTree: Tree): Tree = {
    val originalTree = tree.attachments.get[OriginalTree].getOrElse(new OriginalTree(tree)).tree; 
      
    val c = mode match {        
      case 0 => { //default - set
        Apply(
            Apply(Select(Ident(reify(runtimePrivileges.RuntimePrivileges).tree.symbol), newTermName("restrict")), 
            List(
                Apply(Select(Select(Ident(reify(scala.Predef).tree.symbol), newTermName("Set")), newTermName("apply")), 
                newPrivileges.l), Literal(Constant(originalTree.toString)), 
                Literal(Constant(originalTree.pos.source.toString)),                        
                Literal(Constant(originalTree.pos.line))
             )), 
             List(tree))
      }
      case 1 => { //simple - encoding
    	val simplePhi = oTree.attachments.get[RestrictLazySimple].map{ 
    		rzs => rzs.l 
    	}.getOrElse(0);
         
        Apply(
            Apply(Select(Ident(reify(runtimePrivileges.RuntimePrivileges).tree.symbol), newTermName("restrictSimple")), 
            List(
            	Literal(Constant(simplePhi)),             	
                Literal(Constant(originalTree.toString)), 
                Literal(Constant(originalTree.pos.source.toString)),                        
                Literal(Constant(originalTree.pos.line))
             )), 
             List(tree))
      }
      case _ => { //no blame
    	val simplePhi = oTree.attachments.get[RestrictLazySimple].map{ 
    		rzs => rzs.l 
    	}.getOrElse(0);  
          
        Apply(
            Apply(Select(Ident(reify(runtimePrivileges.RuntimePrivileges).tree.symbol), newTermName("restrictNoBlame")), 
            List(
            	Literal(Constant(simplePhi)))
             ), 
             List(tree))
      }
    }
    
    setTransformed(tree);
    // The pending attachments are removed from the wrapped tree so it is not restricted again.
    tree.removeAttachment[RestrictLazy];
    tree.removeAttachment[RestrictLazySimple];
    
    val newTree = typer.typed(c)
    setTransformedUntil(newTree, tree);   
    
    val xi = getEffect(tree);
    val rel = getRelEffects(tree);
    
    adjustChildrenRec(newTree, xi, rel);        	      
    adjust(newTree, xi, rel);        
    
    // A has later wrapped around this result reports the wrapped expression, not the restrict
    // call.
    newTree.updateAttachment(OriginalTree(tree));
    
    newTree;    
  }
  
  // A has check waiting to be inserted. castAsLambda sets it through insertHasLazy, and insertHas
  // turns it into code for transformed trees.
  case class HasLazy(phi: lattice.Effect){}
  
  // A phi at or below bottom attaches nothing and needs no check.
  def insertHasLazy(tree: Tree, phi: lattice.Effect): Tree = {    
    phi match {
      case a if (lattice.lte(a, lattice.bottom)) => tree
      case _ => tree.updateAttachment(HasLazy(phi));
    }    
  }
  
  // The two restriction encodings are always attached together: privilege trees for set mode, an
  // integer for the other modes.
  case class RestrictLazy(l: List[Tree]){}
  case class RestrictLazySimple(l: Int){}
  
  // An unknown effect schedules no restriction. Either way the same tree is returned, because
  // updateAttachment returns its receiver.
  def insertRestrictLazy(tree: Tree, eff: lattice.Effect): Tree = {
    eff match {
      case e if e.unknown => {
        tree
      }
      case _ => {    
        val phi = lattice.getStrictPrivileges(eff);
      
        val newPrivileges = lattice.getStrictPrivilegesTree(phi).asInstanceOf[List[Tree]];
        val newPrivilegesSimple = lattice.getStrictPrivilegesSimple(phi);
      
        tree.updateAttachment(RestrictLazy(newPrivileges));
        tree.updateAttachment(RestrictLazySimple(newPrivilegesSimple));
      }
    }
  }
    
  // Trees bearing this marker are skipped by checkDefault's error and take the materialize-only
  // branch of insertHas.
  case class TransformedTree(transformed: Boolean){}
  
  def setTransformed(tree: Tree): Tree = {
    tree.updateAttachment(TransformedTree(true));
  }
  
  def setTransformedRec(tree: Tree): Unit = {
    setTransformed(tree);
    tree.children.map { 
      (x) => setTransformedRec(x) 
    }
  }
  
  
  // A tree without the marker counts as untransformed.
  def isTransformed(tree: Tree): Boolean = {
    return tree.attachments.get[TransformedTree].map { t => t.transformed }.getOrElse(false);
  }
  
  // Prints the constructor shape of a tree, indented two spaces per level. Only Select, Apply and
  // TypeApply recurse into their parts, and any shape not listed prints "unknown".
  object Debugger {
    def identifySymbol(tree: Tree, indent: Int = 0): Unit = {
      print("  " * indent)
        
      tree match {
        case Ident(name) => println("Ident(name)")
        case Select(qualifier, selector) => { println("Select(qualifier, selector)"); identifySymbol(qualifier, indent + 1); }
        case Apply(fun, args) => { println("Apply(fun, args)"); identifySymbol(fun, indent + 1); args.map{(x) => identifySymbol(x,indent + 1)}; }
        case TypeApply(fun, args) => { println("TypeApply(fun, args)"); identifySymbol(fun, indent + 1); args.map{(x) => identifySymbol(x, indent + 1)} }
        case TypeTree() => println("TypeTree()")
        case Literal(value) => println("Literal(value)")
        case This(qual) => println("This(qual)")
        case ValDef(mods, name, tpt, rhs) => println("ValDef(mods, name, tpt, rhs)");
        case DefDef(mods, name, tparams, vparamss, tpt, rhs) => println("DefDef(mods, name, tparams, vparamss, tpt, rhs)")
        case Block(stats, expr) => println("Block(stats, expr)")
        case If(cond, thenp, elsep) => println("If(cond, thenp, elsep)")
        case CaseDef(pat, guard, body) => println("CaseDef(pat, guard, body)")
        case AppliedTypeTree(tpt, args) => println("AppliedTypeTree(tpt, args)")
        case Bind(name, body) => println("Bind(name, body)")
        case Function(vparams, body) => println("Function(vparams, body)")
        case Match(selector, cases) => println("Match(selector, cases)")
        case New(tpt) => println("New(tpt)")
        case Assign(lhs, rhs) => println("Assign(lhs, rhs)")
        case AssignOrNamedArg(lhs, rhs) => println("AssignOrNamedArg(lhs, rhs)")
        case Try(block, catches, finalizer) => println("Try(block, catches, finalizer)")
        case t if (t == EmptyTree) => println("EmptyTree")
        case Throw(expr) => println("Throw(expr)")
        case Super(qual, mix) =>println("Super(qual, mix)")
        case TypeBoundsTree(lo, hi) => println("TypeBoundsTree(lo, hi)")
        case Typed(expr, tpt) => println("Typed(expr, tpt)")
        case Import(expr, selectors) => println("Import(expr, selectors)")
        case Template(parents, self, body) => println("Template(parents, self, body)")
        case ClassDef(mods, name, tparams, impl) => println("ClassDef(mods, name, tparams, impl)")
        case ModuleDef(mods, name, impl) => println("ModuleDef(mods, name, impl)")
        case TypeDef(mods, name, tparams, rhs) => println("TypeDef(mods, name, tparams, rhs)")
        case LabelDef(name, params, rhs) => println("LabelDef(name, params, rhs)")
        case PackageDef(pid, stats) => println("PackageDef(pid, stats)")
        case Annotated(annot, arg) => println("Annotated(annot, arg)")
        case SingletonTypeTree(ref) => println("SingletonTypeTree(ref)")
        case SelectFromTypeTree(qualifier, selector) => println("SelectFromTypeTree(qualifier, selector)")
        case CompoundTypeTree(templ) => println("CompoundTypeTree(templ)")
        case ExistentialTypeTree(tpt, whereClauses) => println("ExistentialTypeTree(tpt, whereClauses)")
        case Return(expr) => println("Return(expr)")
        case Alternative(trees) => println("Alternative(trees)")
        case Star(elem) => println("Star(elem)")
        case UnApply(fun, args) => println("UnApply(fun, args)")
        case ArrayValue(elemtpt, trees) => println("ArrayValue(elemtpt, trees)")
        case ApplyDynamic(qual, args) => println("ApplyDynamic(qual, args)")
        case ReferenceToBoxed(idt) => println("ReferenceToBoxed(idt)")
        case _ => println("unknown")
      }
    }
  }
  
}
