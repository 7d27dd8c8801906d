package scala.annotation.effects

import scala.annotation.StaticAnnotation

/* Effect annotations, written on result types: def f(): Int @pure = 1.
 * The case classes are also the privileges that checks inserted into a program compare at run time. */

// every domain
class pure extends StaticAnnotation
class unknown extends StaticAnnotation
/** The effect is relative to the functions passed for these parameters: Int @rel(f) */
class rel(params: Any*) extends StaticAnnotation

// ref
case class read() extends StaticAnnotation
case class write() extends StaticAnnotation
case class alloc() extends StaticAnnotation
case class emptyRef() extends StaticAnnotation

// example; types holds the names of the type arguments at run time
case class reade() extends StaticAnnotation
case class writee[T](types: List[List[String]] = Nil) extends StaticAnnotation
case class alloce[A, B](types: List[List[String]] = Nil) extends StaticAnnotation
case class emptyRefe() extends StaticAnnotation
case class test[T](types: List[List[String]] = Nil) extends StaticAnnotation
case class sub() extends StaticAnnotation
case class subwritee[T](types: List[List[String]] = Nil) extends StaticAnnotation
trait $writee[A, B]
trait $alloce1[A, B]
trait $alloce2[A, B]
trait $test[A, B]
trait $subwritee[A, B]

// myIO
case class io() extends StaticAnnotation
case class noIo() extends StaticAnnotation

// DBAccess
case class access() extends StaticAnnotation
class insert[T] extends StaticAnnotation
case class noAccess() extends StaticAnnotation
trait $insert[A, B]
case class runtimeInsert(types: List[List[String]])

// simpleIO, simpleSEIO, simpleTPIO
case class simpleNoIO() extends StaticAnnotation
case class simpleOutput() extends StaticAnnotation
case class simpleInput() extends StaticAnnotation
