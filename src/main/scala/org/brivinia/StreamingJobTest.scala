/*
 * Reads pipe-delimited lineitem lines, each prefixed by a three-character change marker, into
 * Payload records on a single parallel instance. It then keys them by order and line number and
 * runs ParallelismProcess. That step puts the subtask index into the record's last value slot and
 * its key, and the records are keyed again by it. Each record is written as two comma-joined lines
 * of values and names to one overwritten text file.
 */
package org.brivinia

import java.text.SimpleDateFormat

import org.apache.flink.api.java.utils.ParameterTool
import org.apache.flink.streaming.api.TimeCharacteristic
import org.apache.flink.streaming.api.functions._
import org.apache.flink.streaming.api.scala._
import org.apache.flink.streaming.api.watermark.Watermark
import org.apache.flink.core.fs.FileSystem.WriteMode
import org.apache.flink.util.Collector
import org.brivinia.RelationType.{Payload, RelationTypeBased}

object StreamingJobTest {
  def main(args: Array[String]) {
    // set up the streaming execution environment
    val env = StreamExecutionEnvironment.getExecutionEnvironment

    val params = ParameterTool.fromArgs(args)
    // The input and output files are both resolved under this directory, which the --path argument
    // overrides.
    val path = params.get("path","/Users/jdoe/")

    val inputpath = path + "/lineitem.tbl"
    val outputpath = path + "/AggrQ6output.csv"

    // use event time semantics
    env.setStreamTimeCharacteristic(TimeCharacteristic.EventTime)

    val executionConfig = env.getConfig
    executionConfig.enableObjectReuse()

    val inputStream = getStream(env, inputpath)

    // The second keyBy groups by the subtask index that ParallelismProcess stored in the key, not
    // by the original tuple.
    inputStream
      .keyBy(i => i._3)
      .process(new ParallelismProcess)
      .keyBy(i => i._3)
      .map(x => (x._4.mkString(", "), x._5.mkString(", ")))
      .writeAsText(outputpath, WriteMode.OVERWRITE)
      .setParallelism(1)

    env.execute("Flink Streaming Scala API Skeleton")
  }

  private def getStream(env: StreamExecutionEnvironment, dataPath: String): DataStream[Payload] = {
    val data = env.readTextFile(dataPath).setParallelism(1)

    val format = new SimpleDateFormat("yyyy-MM-dd")
    val restDS: DataStream[Payload] =
      data.map {
      lineString => {
        // For a line like "+LI7|a|b|2|...", the header is "+LI", tail(0) is the order key 7 and
        // tail(3) is line number 2.
        val header = lineString.substring(0, 3)
        val tail = lineString.substring(3).split("\\|")
        var cnt = 0L
        val values = (tail(4).toDouble, tail(5).toDouble, tail(6).toDouble, format.parse(tail(10)))
        var relation = ""; var action = ""
        // Any prefix other than +LI or -LI raises a MatchError and fails the job.
        header match {
          case "+LI" => relation = "Lineitem"; action = "Insert"
          case "-LI" => relation = "Lineitem"; action = "Delete"
        }
        cnt += 1
        // The values and names arrays are parallel, so each name labels the value at the same
        // index, with SHIPDATE at index 5.
        Payload(relation, action,
          (tail(0).toInt, tail(3).toInt),
          Array(tail(0).toInt, tail(3).toInt, values._1, values._2, values._3, values._4),
          Array("ORDERKEY", "LINENUMBER", "QUANTITY", "EXTENDEDPRICE", "DISCOUNT", "SHIPDATE"),
          cnt
        )
      }
    }.setParallelism(1).filter(x => x._1 != "").setParallelism(1)

    restDS
  }

  private class Q6WaterMark extends AssignerWithPeriodicWatermarks[RelationTypeBased] {
    val maxOutOfOrderness = 35L
    var currentMaxTimestamp: Long = 0L

    override def extractTimestamp(element: RelationTypeBased, previousElementTimestamp: Long): Long = {
      val timestamp = 100
      currentMaxTimestamp = if (currentMaxTimestamp > timestamp) currentMaxTimestamp else timestamp
      timestamp
    }

    override def getCurrentWatermark(): Watermark = {
      // The watermark equals the largest timestamp extracted so far.
      new Watermark(currentMaxTimestamp)
    }
  }

  // tags each element with the index of the subtask that processed it and re-keys by it
  private class ParallelismProcess extends ProcessFunction[Payload, Payload] {
    override def processElement(value: Payload, ctx: ProcessFunction[Payload, Payload]#Context, out: Collector[Payload]): Unit = {
      // Index 5 is the SHIPDATE slot, so the output carries the subtask index in place of the
      // parsed date.
      value._4(5) = getRuntimeContext.getIndexOfThisSubtask
      value._5(5) = "Parallelism"
      value._3 = value._4(5)
      out.collect(value)
    }
  }
}
