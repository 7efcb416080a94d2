/*
 * Runs StreamingJobTest on a temporary directory holding lineitem.tbl and inspects the
 * AggrQ6output.csv it leaves there. One test checks each output row's values and subtask index;
 * the other checks that an unknown row header fails the run with a MatchError somewhere in the
 * cause chain.
 */
package org.brivinia

import java.nio.file.{Files, Path, Paths}

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class StreamingJobTestTest {
  private def run(lines: Seq[String]): Path = {
    val dir = Files.createTempDirectory("job")
    Files.write(dir.resolve("lineitem.tbl"), lines.asJava)
    StreamingJobTest.main(Array("--path", dir.toString))
    dir.resolve("AggrQ6output.csv")
  }

  @Test def tagsEachRowWithItsSubtask(): Unit = {
    val out = Files.readAllLines(run(Files.readAllLines(Paths.get("data/lineitem.tbl")).asScala)).asScala
    // Splits a row into values, subtask index and attribute names; a row that does not match makes
    // the map throw MatchError.
    val Row = """\((.*), (\d+),(.*)\)""".r
    val rows = out.map { case Row(values, index, names) =>
      assertTrue(index.toInt < Runtime.getRuntime.availableProcessors)
      assertTrue(names.endsWith(", DISCOUNT, Parallelism"))
      (values, index)
    }
    assertEquals(Seq("1, 1, 17.0, 21168.23, 0.04", "1, 2, 36.0, 45983.16, 0.09", "1, 2, 36.0, 45983.16, 0.09",
      "2, 1, 38.0, 44694.46, 0.0"), rows.map(_._1).sorted)
    // the insert and the delete of (1, 2) are keyed alike, so one subtask tags both
    assertEquals(1, rows.filter(_._1.startsWith("1, 2,")).map(_._2).distinct.size)
  }

  @Test def failsOnUnknownHeader(): Unit = {
    try {
      run(Seq("*LI1|1|1|1|17|21168.23|0.04|0.02|N|O|1996-03-13|"))
      fail("the run should fail")
    } catch {
      case e: Exception =>
        // Follows getCause until null, because the MatchError can sit below wrapping exceptions.
        assertTrue(Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[MatchError]))
    }
  }
}
