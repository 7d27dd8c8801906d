/*
 * Checks that RuntimePrivileges' restrict narrows the privileges held to the intersection of the
 * nested restrictions and restores them when a block ends, even when it ends by throwing. It also
 * checks that has throws SecurityException naming what is missing, in both the string-set and
 * bit-mask forms.
 */
package runtimePrivileges

import org.junit.Assert._
import org.junit.Test
import RuntimePrivileges._

class RuntimePrivilegesTest {
  /**
   * Runs the body by name and returns the message of the SecurityException it must throw.
   */
  def fails(body: => Unit): String = assertThrows(classOf[SecurityException], () => body).getMessage

  @Test def restrictNarrowsNeverWidensAndIsRestored(): Unit = {
    has(Set("a", "b", "c"), "x", "F.scala", 1)
    restrict(Set("a", "b"), "x", "F.scala", 1) {
      restrict(Set("b", "c"), "x", "F.scala", 2) {
        has(Set("b"), "x", "F.scala", 3)
        assertEquals("Missing privileges: c for use(c) at F.scala:4", fails(has(Set("b", "c"), "use(c)", "F.scala", 4)))
        fails(restrict(Set(), "x", "F.scala", 5)(has(Set("b"), "x", "F.scala", 5)))
        has(Set("b"), "x", "F.scala", 6)
      }
      assertEquals(7, restrict(Set("a"), "x", "F.scala", 7)(7))
      has(Set("a", "b"), "x", "F.scala", 8)
    }
    has(Set("c"), "x", "F.scala", 9)
  }

  @Test def theIntegerFormChecksBits(): Unit = {
    // With no restrict active, even -1, every bit set, is held.
    hasNoBlame(-1)
    restrictSimple(3, "x", "F.scala", 1) {
      restrictNoBlame(6) {
        hasNoBlame(2)
        // 3 & 6 leaves only 0x2, so asking for 6 reports the missing 0x4.
        assertEquals("Missing privileges: 0x4 for use at F.scala:2", fails(hasSimple(6, "use", "F.scala", 2)))
        assertEquals("Missing privileges: 0x1", fails(hasNoBlame(1)))
      }
      hasNoBlame(1)
    }
  }
}
