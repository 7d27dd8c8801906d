package runtimePrivileges

import scala.util.DynamicVariable

/**
 * Privileges checked while a compiled program runs. The checker inserts calls of restrict around
 * code whose effect is bounded and of has where an unknown effect meets a needed privilege.
 * Outside any restrict every privilege is granted.
 */
object RuntimePrivileges {
  // None grants every privilege; -1 sets every bit of the integer form
  private val granted = new DynamicVariable[Option[Set[Any]]](None)
  private val grantedSimple = new DynamicVariable[Int](-1)

  /** Runs body with only these privileges, never more than it already had. */
  def restrict[T](privileges: Set[Any], source: String, file: String, line: Int)(body: => T): T =
    granted.withValue(Some(granted.value.fold(privileges)(_ intersect privileges)))(body)

  def has(privileges: Set[Any], source: String, file: String, line: Int): Unit = {
    val missing = granted.value.fold(Set[Any]())(privileges -- _)
    if (missing.nonEmpty)
      fail(missing.mkString(", "), Some((source, file, line)))
  }

  def restrictSimple[T](privileges: Int, source: String, file: String, line: Int)(body: => T): T =
    restrictNoBlame(privileges)(body)

  def hasSimple(privileges: Int, source: String, file: String, line: Int): Unit =
    checkSimple(privileges, Some((source, file, line)))

  def restrictNoBlame[T](privileges: Int)(body: => T): T =
    grantedSimple.withValue(grantedSimple.value & privileges)(body)

  def hasNoBlame(privileges: Int): Unit = checkSimple(privileges, None)

  private def checkSimple(privileges: Int, blame: Option[(String, String, Int)]): Unit = {
    val missing = privileges & ~grantedSimple.value
    if (missing != 0)
      fail("0x" + missing.toHexString, blame)
  }

  private def fail(missing: String, blame: Option[(String, String, Int)]): Nothing =
    throw new SecurityException("Missing privileges: " + missing +
      blame.fold("")({ case (source, file, line) => " for " + source + " at " + file + ":" + line }))
}
